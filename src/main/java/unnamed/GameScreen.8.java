package unnamed;

import app.game.GameMidlet;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends Canvas implements Runnable {
	
	private static MIDlet midlet;
	static int counter;
	private static int T;
	
	// === Encrypted byte blob ===
	private byte cipherMode = (byte) 2;
	private static byte[] data;
	private static String[] encStrings;
	////////////////////////////////////////////////////////////////
	
	// === RC4 state ===
	private final byte[] buffer = new byte[256];
	private int index;
	private int count;
	private int limit;
	///////////////////////////////////////////////////////////////
	
	// === String hash computation ===
	private static long baseOffset;
	private int[] hashWords;
	private byte[] hashBuffer;
	private int hashBufferLen;
	private long decodeKey;
	//////////////////////////////////////////////////////////////
	// === Expected hash values (anti-tamper) ===
	private static long expectedHash7 = 3173054L;
	private static long expectedHash17 = 162494330L;
	private static long expectedHash19 = 420516988L;
	//////////////////////////////////////////////////////////

	private static int initState;

	
	// === Rendering ===
	private Image image;
	//////////////////////////////////////////////
	public static Displayable currentScreen() {
	    Display display = Display.getDisplay(midlet);
	    
	    Displayable current = display.getCurrent();
	    
	    if (current == null) return null;
	    
	    // Returns null until markReady has run at least once, even while a screen is shown.
	    return (initState < 1) ? null : display.getCurrent();
	}
	
	///////////////////////////////////////////////////////////
	private void markReady() {
		++initState;
	}
	
    // Read 32-bit int (big-endian) from payload
    private static int readInt(byte[] b, int o) {
        // Masking with 0xFF stops sign extension; bytes 00 00 01 02 give 258.
        return ((b[o]&0xFF)<<24) | ((b[o+1]&0xFF)<<16) | ((b[o+2]&0xFF)<<8) | (b[o+3]&0xFF);
    }
    ///////////////////////////////////////////////////////////
    
    private byte[] decryptBlob(byte[] keyMaterial, byte[] blob) {
    	
    	// 1) Basic header checks
        int totalLen = blob.length;
        // A blob needs at least 36 bytes: an 8-byte header, an 8-byte inner length and marker, and
        // a 20-byte SHA-1 digest.
        if (totalLen < 36) {
            throw new IllegalArgumentException();
        }
        if (blob[0] != cipherMode) { 
            throw new IllegalArgumentException();
        }

        // 2) Derive RC4 key: SHA1(blob[1..7] + keyMaterial)
        sha1Init();
        // Only header bytes 1..7 salt the key; byte 0 is the mode checked above.
        sha1Update(blob, 1, 7);                   // indices 1..7
        sha1Update(keyMaterial, 0, keyMaterial.length);
        byte[] sha1 = sha1Digest();
        rc4Setup(sha1);

        // 3) RC4-decrypt everything after the 8-byte header (content + 20-byte digest)
        byte[] dec = new byte[totalLen - 8];
        // RC4 is a keystream cipher, so this keystream must start fresh from the SHA-1 key; any
        // earlier use would shift every decrypted byte.
        rc4Crypt(blob, 8, dec, 0, totalLen - 8);  // RC4 from offset 8

        // 4) INTEGRITY: SHA-1 over (header + decrypted content) must equal the decrypted trailing digest
        byte[] calc;
				
			sha1Init();
			sha1Update(blob, 0, 8);              // header 0..7
			// For totalLen 100, dec is 92 bytes: 72 bytes of content, then the digest in
			// dec[72..91].
			sha1Update(dec, 0, totalLen - 28);   // decrypted content
			calc = sha1Digest();
			for (int k = 0; k < 20; k++) {
				if (calc[k] != dec[totalLen - 28 + k]) throw new IllegalArgumentException();
							// ^^^ decrypted digest sits at the end of dec
					}
       // 5) Parse inner payload: first 8 bytes = length (BE32) + marker (0xFFFFFFFF)
        int plainLen = readInt(dec, 0);
        int magic    = readInt(dec, 4);
        // The copy below moves totalLen - 36 bytes, 64 for a 100-byte blob, so plainLen must be at
        // least that or the copy throws. Any extra bytes stay zero.
        byte[] out = new byte[plainLen];
        if (magic != 0xFFFFFFFF) throw new IllegalArgumentException();

        // 6) Return inner data (skip first 8 bytes of the decrypted inner payload)
        //    dec layout: [len(4)][marker(4)] [plaintext ...] [digest(20)]
        System.arraycopy(dec, 8, out, 0, totalLen - 36);
        return out;
    
    }
    
    private byte[] loadEncryptedData() {
        try {
            // Any failure yields null, and the first data access in loadResources then throws and
            // ends the MIDlet.
            byte[] key = new byte[16];

            // Build the 16-byte key material from two decoded halves
            System.arraycopy(decodeText("15722h?f").getBytes(), 0, key, 0, 8);
           		System.arraycopy(decodeText("2de14871").getBytes(), 0, key, 8, 8);
           		
            return decryptBlob(key, data);
            
        } catch (Exception e) {
            return null;
        }
    }
 /////////////////////////////////////////////////////////////   
    private void loadResources() {
        try {
            data = loadEncryptedData();
            int offset = 0;

            for (int i = 0; i < encStrings.length; ++i) {
            	
                int len = (data[offset] & 0xFF) << 24 |
                          (data[offset + 1] & 0xFF) << 16 |
                          (data[offset + 2] & 0xFF) << 8 |
                          (data[offset + 3] & 0xFF);
                
           		encStrings[i]= ""+len;

                offset += 4;
           }
            image = Image.createImage(data, 80, data.length - 80);
            data=null;
            
            if (image == null) {
            midlet.notifyDestroyed();
            }
           
        } catch (Exception ignored) {
        	
            // Any load failure drops the buffer and ends the MIDlet.
            data = null;
            midlet.notifyDestroyed();
        }
    }

    /**
     * Black copies drawn one pixel up, left, right and down, with white on top, give an outline.
     * Anchor 20 is TOP | LEFT.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }
    
   public void runGame() throws Exception {
        
          ((GameMidlet) midlet).init();
          ((GameMidlet) midlet).resume();
          
      }
    
  private void init() {
	}

   
    private int frameDelay;
    private long endTime;
  
	public static boolean verifyHash19() {

        // Returns true when the hash does not match, so a true result means a mismatch.
        return expectedHash19 != (long) (hashString(encStrings[19]) - baseOffset);
    }
	
	
	public static boolean verifyHash7() {

        return expectedHash7 != (long) (hashString(encStrings[7]) - baseOffset);
    }
	
	public static boolean verifyHash17() {

        return expectedHash17 != (long) (hashString(encStrings[17]) - baseOffset);
    }
	
	public GameScreen(MIDlet owner, int mode) {
		 
		 frameDelay = 64;
		 endTime = 2048L;
		 baseOffset = 0L;
		 midlet = owner;
		
		 // Resources load before the canvas is made current.
		 loadResources();

		 this.setFullScreenMode(true);
		 
		 Display.getDisplay(midlet).setCurrent(this); 

				
	 }
	 
	  public void startLoop() {
		  
	        new Thread(this).start();
	        
	    }

	// Rethrows any throwable without declaring it
	private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
		// The unchecked cast lets checked exceptions escape undeclared; the return type lets
		// callers write throw rethrow(t).
		throw (E) thrown;
	}

}
