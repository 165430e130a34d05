/**
 * An AccountInfo object holds an account id together with its primary, login and activated flags.
 */
public final class AccountInfo {
    public String accountId;
    public boolean primaryId;
    public boolean loginId;
    private boolean activated;

    public AccountInfo(String id) {
        accountId = id;
        activated = true;
    }
    
    /** Describes the id and all flags */
    public final String toString() {
        return 
            new StringBuffer()
            .append("id=")
            .append(accountId)
            .append(" primaryID=")
            .append(primaryId)
            .append(" loginID=")
            .append(loginId)
            .append(" activated=")
            .append(activated)
            .toString();
    }
};
