/*
 * Static helpers move terrain data between PNG files and BufferedImage pixel arrays. readImage
 * loads an image and converts it to a requested type if needed. getHeightmap and setHeightmap then
 * read or write the raw bytes of a 3-byte BGR image, treating one channel as height, and saveImage
 * writes PNG. main prints the non-zero bytes of one image.
 */
package nitrogen.terraingen;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import nitrogen.gui.Console;

public class ToolImageProcessor {

	public static void main(String args[]) throws IOException {

		
		File file = new File("res/splat3.png");
		BufferedImage image = ImageIO.read(file);
		
		byte pixels[]= getBytePixels(image);
		// Steps four bytes per pixel and names them A, B, G, R as in a 4-byte ABGR layout; i2 is
		// the byte offset that gets logged, not the pixel index.
		for (int i2 = 0; i2 < pixels.length; i2+=4) {
			int A=  pixels[i2]   & 0xff;
			int B=  pixels[i2+1] & 0xff;
			int G=  pixels[i2+2] & 0xff;
			int R=  pixels[i2+3] & 0xff;
			if (A != 0 || B != 0 || G!= 0 || R!=0) Console.log(i2+"   A:"+A+"  B:"+B+"  G:"+G+"  R:"+R);
		}

	}
	
	/** Reads the green channel of a 3 byte BGR image into a [y][x] array */
	public static int[][] getHeightmap(BufferedImage img) {
		if (img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
			Console.log("getHightmap: image not BGR format ");
			return null;
		}
		
		int width = img.getWidth();
		int height = img.getHeight();
		
		int[][] heightmap = new int[height][width];
		byte[] bytePixels = getBytePixels(img);
		int c = 0;
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				// Bytes run B, G, R for each pixel, so c + 1 is green: pixel (1,0) starts at c=3,
				// and its green is byte 4.
				heightmap[y][x] = bytePixels[c + 1] & 0xff;
				c+=3;
			}
		}
		return heightmap;
		
	}
	
	public static void setHeightmap(BufferedImage img, int[][] heightmap) {
		if (img.getType() != BufferedImage.TYPE_3BYTE_BGR) {
			Console.log("getHightmap: image not BGR format ");
			return;
		}
		
		int width = img.getWidth();
		int height = img.getHeight();
		
		// This array is the image's own raster data, so the writes below change img directly and
		// nothing needs to be returned.
		byte[] bytePixels = getBytePixels(img);
		
		int c = 0;
		for (int y=0;y<height;y++) {
			for (int x=0;x<width;x++) {
				// The height goes into all three channels, which gives gray; the byte cast keeps
				// only the low 8 bits, so 300 becomes 44.
				bytePixels[c] 		= (byte) heightmap[y][x];
				bytePixels[c + 1] 	= (byte) heightmap[y][x];
				bytePixels[c + 2] 	= (byte) heightmap[y][x];
				c+=3;
			}
		}
		
		
	}
	

	
	public static BufferedImage readImage(String path, int type) {
		try {
			BufferedImage img = ImageIO.read(new File(path));
			if (img.getType() != type) {
				Console.log(path + " not "
						+ (type==BufferedImage.TYPE_3BYTE_BGR ? "TYPE_3BYTE_BGR" 
								: (type==BufferedImage.TYPE_4BYTE_ABGR ? "TYPE_4BYTE_ABGR"
										: (type==BufferedImage.TYPE_INT_RGB ? "TYPE_INT_RGB"
												: (type==BufferedImage.TYPE_INT_ARGB ? "TYPE_INT_ARGB" : "Unknown Type !!" + type) )))
						+ ", copy type "
						+ img.getType() + " -> "+type);
				// Drawing the loaded image onto a blank image of the requested type converts its
				// pixel layout.
				BufferedImage img1 = new BufferedImage(
					img.getWidth(), img.getHeight(), type);
				Graphics g = img1.getGraphics();
				g.drawImage(img, 0, 0, null);
				img = img1;
			}
			return img;
		} catch (IOException e1) {
			Console.log(path + " : Image could not be read " + e1.getMessage());
			return null;
		}
	}
	
	public static void saveImage(BufferedImage img, String path) {
		try {
			ImageIO.write(img, "png", new File(path));
			Console.log("image saved: "+path);
		} catch (IOException e) {
			throw new UncheckedIOException(path + " : Image could not be saved", e);
		}
	}

	public static int[] getIntPixels(BufferedImage img) {
		// The cast throws ClassCastException unless the raster is int-backed, as with TYPE_INT_RGB
		// or TYPE_INT_ARGB.
		return ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
	} 
	
	private static byte[] getBytePixels(BufferedImage img) {
		return ((DataBufferByte) img.getRaster().getDataBuffer()).getData();
	} 

}
