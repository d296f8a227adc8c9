/*
 * Holds a sprite's frame images and, for each action, its frame ids with their durations. load
 * reads that table from a stream, and drawFrame paints one frame centred on a point.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileData {
    public Image[] frames;
    public short[][] actionFrames;
    public short[][] frameDurations;

    /**
     * Reads only the action table; GameScreen.loadAnimation reads the images that follow it from
     * the same stream.
     */
    public static TileData load(DataInputStream in) {
        TileData data = new TileData();
        try {
            // Layout: an action count, then for each action a count followed by that many pairs of
            // frame id and duration, all 16-bit big-endian.
            int actionCount = in.readUnsignedShort();
            data.actionFrames = new short[actionCount][];
            data.frameDurations = new short[actionCount][];
            for (int a = 0; a < actionCount; a++) {
                int count = in.readUnsignedShort();
                data.actionFrames[a] = new short[count];
                data.frameDurations[a] = new short[count];
                for (int k = 0; k < count; k++) {
                    data.actionFrames[a][k] = in.readShort();
                    data.frameDurations[a][k] = in.readShort();
                }
            }
        }
        catch (IOException e) {
            // On a read error the partly filled object is still returned, and rows not yet read
            // stay null.
            e.printStackTrace();
        }
        return data;
    }

    public void drawFrame(Graphics g, int x, int y, int frameId, int transform) {
        Image image = frames[frameId];
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }
}
