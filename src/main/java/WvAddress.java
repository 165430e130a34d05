public final class WvAddress
{
    public String service = null;
    public String channel = null;
    public String id = null;

    public static WvAddress parse (String addrname)
    {
        int  endid;
        int  endchan;
        WvAddress res = new WvAddress ();

        if (addrname != null) {
            if (addrname.startsWith ("wv:")) {
                addrname = addrname. substring (3);
            }
            endid = addrname.indexOf   ('@');
            endchan = addrname.indexOf ('/');
            // A slash after the '@' belongs to the id, not to a channel.
            if (endid != -1 && endchan > endid) {
                endchan = -1;
            }
            if (endid == -1) {
                // With no '@', endid becomes the string length so the service or channel runs to
                // the end.
                endid = addrname.length ();
            } else {
                res.id = addrname.substring (endid + 1);
            }
            if (endchan == -1) {
                res.service = addrname.substring (0, endid);
            } else {
                res.service = addrname.substring (0, endchan);
                res.channel = addrname.substring  (endchan + 1, endid);
            }
        }

        return res;
    }

    public final String toString ()
    {
        return "wv:" + service + (channel == null ? "" : "/" + channel) +
            (id == null ? "" : "@" + id);
    }
}
