package unnamed;

/** One layer of a TileMap; every field is filled by TileMap.load / loadFromBytes. */
public final class MapLayer {
    public byte type;             // high nibble of the layer byte (3 = collision layer)
    public byte subType;          // low nibble: cell width (0 byte, 1 short, 2 int)
    public short extraCount;
    public short[] extraValues;
    public short originCol;
    public short originRow;
    /**
     * The shipped map has colCount 12 and 16 rows. Its collision layer's bottom row is solid and
     * its other rows are empty.
     */
    public short rowCount;
    public short colCount;
    public short tileWidth;
    public short tileHeight;
    public short[][] tiles;       // [row][col], -1 = empty
    public byte[][] bits;         // [row][col], 2-bit flip code; null for type 3 layers
}
