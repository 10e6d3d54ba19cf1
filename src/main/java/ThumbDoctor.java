/*
 * Provides three network helpers built on the Generic Connection Framework, and they share no
 * state. ping only opens and closes a connection. uploadScore appends the score to a URL and sends
 * the request. getImage downloads a body of known or unknown length and decodes it into an Image.
 * uploadScore and getImage print their IOExceptions instead of throwing them, and getImage returns
 * null on such a failure.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public class ThumbDoctor {
	public void ping(String url) throws IOException {
		// Only the open is tested; an IOException from it propagates to the caller.
		HttpConnection c = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
		c.close();
	}
	
	public void uploadScore(String url, int score) {
		HttpConnection c= null;
		try {
			System.out.println("Submitting score: " + url + score);
			// The score is appended as text, so a URL ending in "?s=" with score 120 becomes
			// "?s=120".
			c = (HttpConnection) Connector.open(url + score);
			// Asking for the response code makes the request actually go out; the code itself is
			// ignored.
			c.getResponseCode();
			c.close();
		} catch (IOException e) {
			e.printStackTrace();
			if (c != null) {
				try {
					c.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
		}
	}

	public Image getImage(String url) {
		ContentConnection c= null;
		DataInputStream iStrm= null;
		ByteArrayOutputStream bStrm= null;
		Image im= null;
		
		try {
			c = (ContentConnection)Connector.open(url);
			iStrm = c.openDataInputStream();
			System.out.println("Downloading content");
			
			byte imageData[];
			// getLength gives -1 when the server sends no content length, which selects the
			// byte-by-byte branch.
			int length = (int)c.getLength();
			if (length != -1) { // Length is known
				imageData = new byte[length];
				// readFully blocks until the array is full and throws EOFException, an
				// IOException, if the stream ends early.
				iStrm.readFully(imageData);
			}
			else  { // Length not known...read until end of stream
				bStrm = new ByteArrayOutputStream();
				int ch;
				
				while ((ch = iStrm.read()) != -1) {
					bStrm.write(ch);
				}
				
				imageData = bStrm.toByteArray();
				bStrm.close();
			}
		
			System.out.println("Creating image");
			im = Image.createImage(imageData, 0, imageData.length);
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			// The finally block still runs and closes the streams before the null is returned.
			return null;
		}
		finally {
			System.out.println("Closing connections");
			if (iStrm != null) {
				
				try {
					iStrm.close();
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
				}
			}
				
				try {
					if (c != null)
					{
						c.close();
					}
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
				
				if (bStrm != null) {
					
					try {
						bStrm.close();
					}
					catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		return im;
	}
}
