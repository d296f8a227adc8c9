/*
 * Parses a layered 2D map into MapLayer objects, from a DataInputStream through load or from a
 * byte array through loadFromBytes, both reading the same layout: two header strings, a layer
 * count, then per layer a type byte, a list of extra shorts, six dimension shorts and a grid of
 * cells stored from the last row and column backwards. Layers of type 3 hold one-byte tile
 * numbers; other layers pack two flag bits with the tile number in a cell whose width depends on
 * subType. Stored tiles are the file value minus one. getTile queries the first type-3 layer and
 * buildColors turns the shared GameScreen.tileMap into one colour per cell.
 */
package unnamed;

import java.io.DataInputStream;

public final class TileMap {
    private byte layerCount = 0;
    /**
     * Null until a load succeeds far enough to read the layer count; a load that fails part way
     * leaves the later slots null.
     */
    public MapLayer[] layers = null;

    /**
     * Looks only at the first layer of type 3; returns -1 when there are no layers, no such layer,
     * the cell is outside the grid or the stored value is 9. Other results are the file value
     * minus one, so empty cells also come back as -1.
     */
    public final int getTile(int x, int y) {
        if (layers == null) return -1;
        MapLayer layer = null;
        for (int i = 0; i < layers.length; i++) {
            if (layers[i].type != 3) continue;
            layer = layers[i];
            break;
        }
        if (layer == null) return -1;

        if (x < 0 || x >= layer.colCount || y < 0 || y >= layer.rowCount) return -1;
        if (layer.tiles[y][x] == 9) return -1;
        return layer.tiles[y][x];
    }

    /**
     * Any exception ends parsing silently, with layers holding what was read up to that point.
     */
    public final void load(DataInputStream inputStream) {
        try {
            // the header is read but its value is not enforced
            String s = inputStream.readUTF();
            s.equals("MAP2DV1.0.0");
            inputStream.readUTF();
            // A count byte of 0x80 or above is negative, so the array allocation throws and the
            // catch ends the load.
            layerCount = inputStream.readByte();
            layers = new MapLayer[layerCount];
            for (int i = 0; i < layerCount; i++) {
                layers[i] = new MapLayer();
                byte type = inputStream.readByte();
                // The shift works on the sign-extended byte, so bytes below 0x80 give types 0 to 7
                // and larger ones give their high nibble minus 16, e.g. 0x93 gives type -7 and
                // subType 3.
                layers[i].type = (byte) (type >>> 4);
                layers[i].subType = (byte) (type & 15);
                layers[i].extraCount = inputStream.readShort();
                layers[i].extraValues = new short[layers[i].extraCount];
                for (int j = 0; j < layers[i].extraCount; j++) {
                    layers[i].extraValues[j] = inputStream.readShort();
                }
                layers[i].originCol = inputStream.readShort();
                layers[i].originRow = inputStream.readShort();
                layers[i].rowCount = inputStream.readShort();
                layers[i].colCount = inputStream.readShort();
                layers[i].tileWidth = inputStream.readShort();
                layers[i].tileHeight = inputStream.readShort();
                if (layers[i].type == 3) {
                    layers[i].tiles = new short[layers[i].rowCount][layers[i].colCount];
                    // Cells arrive from the bottom-right backwards: with 2 rows and 3 columns the
                    // first byte fills tiles[1][2] and the fourth fills tiles[0][2].
                    for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                        for (int c = layers[i].colCount - 1; c >= 0; c--) {
                            byte val = inputStream.readByte();
                            layers[i].tiles[r][c] = val;
                            // File value 0 becomes -1 and 5 becomes 4; bytes of 128 and above are
                            // already negative before the subtraction.
                            layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                        }
                    }
                }
                else {
                    // bits holds the two flag bits per cell and exists only for layers that are
                    // not type 3.
                    layers[i].bits = new byte[layers[i].rowCount][layers[i].colCount];
                    layers[i].tiles = new short[layers[i].rowCount][layers[i].colCount];
                    // subType selects the cell width; the top two bits hold flags, the rest the tile index + 1
                    switch (layers[i].subType) {
                        case 0:
                            for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                                for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                    byte val = inputStream.readByte();
                                    // Example: byte 0x45 gives flags 1 and tile 5 - 1 = 4; masking
                                    // with 3 removes the sign extension that the shift leaves on a
                                    // byte.
                                    layers[i].bits[r][c] = (byte) (val >>> 6 & 3);
                                    layers[i].tiles[r][c] = (short) (val & 63);
                                    layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                                }
                            }
                            break;
                        case 1:
                            for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                                for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                    short val = inputStream.readShort();
                                    // Sixteen-bit cells: two flag bits and a 14-bit tile number,
                                    // so 0x8003 gives flags 2 and tile 2.
                                    layers[i].bits[r][c] = (byte) (val >>> 14 & 3);
                                    layers[i].tiles[r][c] = (short) (val & 16383);
                                    layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                                }
                            }
                            break;
                        case 2:
                            for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                                for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                    int val = inputStream.readInt();
                                    // Thirty-two-bit cells take their flags from the top two bits
                                    // and the rest as the tile number.
                                    layers[i].bits[r][c] = (byte) (val >>> 30 & 3);
                                    layers[i].tiles[r][c] = (short) (val & 1073741823);
                                    layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                                }
                            }
                            break;
                    }
                }
            }
            System.gc();
        } catch (Exception _ne) {
        }
    }

    /**
     * Same layout and cell decoding as load, read through GameScreen's buffer readers; unlike load
     * it has no catch, so a read failure reaches the caller.
     */
    public final void loadFromBytes(byte[] buffer) {
        // the header is read but its value is not enforced
        String s = GameScreen.decodeUTF8(buffer);
        s.equals("MAP2DV1.0.0");
        GameScreen.decodeUTF8(buffer);
        // The unsigned readers' results are cast back to byte or short, so the sign rules of load
        // still apply to the count, the type byte and every short field.
        layerCount = (byte) GameScreen.readUnsignedByte(buffer);
        layers = new MapLayer[layerCount];
        for (int i = 0; i < layerCount; i++) {
            layers[i] = new MapLayer();
            byte type = (byte) GameScreen.readUnsignedByte(buffer);
            layers[i].type = (byte) (type >>> 4);
            layers[i].subType = (byte) (type & 15);
            layers[i].extraCount = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].extraValues = new short[layers[i].extraCount];
            for (int j = 0; j < layers[i].extraCount; j++) {
                layers[i].extraValues[j] = (short) GameScreen.readUnsignedShort(buffer);
            }
            layers[i].originCol = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].originRow = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].rowCount = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].colCount = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].tileWidth = (short) GameScreen.readUnsignedShort(buffer);
            layers[i].tileHeight = (short) GameScreen.readUnsignedShort(buffer);
            if (layers[i].type == 3) {
                layers[i].tiles = new short[layers[i].rowCount][layers[i].colCount];
                for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                    for (int c = layers[i].colCount - 1; c >= 0; c--) {
                        byte val = (byte) GameScreen.readUnsignedByte(buffer);
                        layers[i].tiles[r][c] = val;
                        layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                    }
                }
            }
            else {
                layers[i].bits = new byte[layers[i].rowCount][layers[i].colCount];
                layers[i].tiles = new short[layers[i].rowCount][layers[i].colCount];
                // subType selects the cell width; the top two bits hold flags, the rest the tile index + 1
                switch (layers[i].subType) {
                    case 0:
                        for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                            for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                byte val = (byte) GameScreen.readUnsignedByte(buffer);
                                layers[i].bits[r][c] = (byte) (val >>> 6 & 3);
                                layers[i].tiles[r][c] = (short) (val & 63);
                                layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                            }
                        }
                        break;
                    case 1:
                        for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                            for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                short val = (short) GameScreen.readUnsignedShort(buffer);
                                layers[i].bits[r][c] = (byte) (val >>> 14 & 3);
                                layers[i].tiles[r][c] = (short) (val & 16383);
                                layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                            }
                        }
                        break;
                    case 2:
                        for (int r = layers[i].rowCount - 1; r >= 0; r--) {
                            for (int c = layers[i].colCount - 1; c >= 0; c--) {
                                int val = GameScreen.readInt32(buffer);
                                layers[i].bits[r][c] = (byte) (val >>> 30 & 3);
                                layers[i].tiles[r][c] = (short) (val & 1073741823);
                                layers[i].tiles[r][c] = (short) (layers[i].tiles[r][c] - 1);
                            }
                        }
                        break;
                }
            }
        }
        System.gc();
    }

    /**
     * Builds one colour per cell of the global map: a tile above 0 gets one colour and every other
     * cell, including tile 0 and empty -1, gets the other. Type-3 layers are written in order, so
     * a later one overwrites an earlier one.
     */
    public static int[] buildColors() {
        // Sized from layer 0's grid while indexing uses each type-3 layer's own column count, so
        // type-3 layers must not have more cells than layer 0.
        int[] colors = new int[GameScreen.tileMap.layers[0].colCount * GameScreen.tileMap.layers[0].rowCount];
        for (int i = 0; i < GameScreen.tileMap.layers.length; i++) {
            MapLayer layer = GameScreen.tileMap.layers[i];
            if (layer.type != 3) continue;

            for (int r = 0; r < layer.rowCount; r++) {
                for (int c = 0; c < layer.colCount; c++) {
                    short cell = layer.tiles[r][c];
                    if (cell > 0) {
                        // Row-major index: with 10 columns, row 2 column 3 lands at 23.
                        colors[r * layer.colCount + c] = 13429759;
                        continue;
                    }

                    colors[r * layer.colCount + c] = 39423;
                }
            }
        }
        return colors;
    }
}
