// holds an array of items together with the number of items

public final class ItemList
{
    public Token[] items;
    public int     count;

    /**
     * Keeps the caller's array itself; later changes to it show through.
     */
    public ItemList (Token[] items, int count)
    {
        this.items = items;
        this.count = count;
    }
}
