import java.io.InputStream;

import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;

/*
 * Builds PNG images from animation frames stored in a compact stream format:
 * a shared palette followed by the raw 8-bit indexed pixel rows of each frame.
 * Each frame is wrapped into IHDR, PLTE, optional tRNS, IDAT and IEND chunks.
 */
public final class PngFrameLoader {

    private static long crcTable[];  // lookup table for the CRC-32, built on first use

    /*
     * Load all the frames of the image from the specified stream and return them in an array.
     * @param io the stream to read; it is closed afterwards
     * @param progressIndicator the gauge that is updated while loading
     * @param progressInit the gauge value at the start of loading
     * @param progressMax the gauge value when all frames are loaded
     */
    public static final Image[] loadFrames(InputStream io, Gauge progressIndicator, int progressInit, int progressMax) {
        Image images[] = null;
        int q;
        progressMax -= progressInit;  // gauge range covered by the frames
        byte colorTable[];
        try {
            // load an image array *with the number of frames specified in the stream*
            char numFrames = (char) ((io.read() << 8) | io.read());
            images = new Image[numFrames];
            // Bits 3 to 6 hold the bit depth, bits 0 to 2 the colour type and bit 7 the tRNS flag.
            int colorType = 0x43;  // bit depth 8, indexed colour
            if (io.read() != 0) colorType = 0xC3;  // high bit set: add a tRNS chunk
            int paletteEntries = io.read();
            colorTable = new byte[q = paletteEntries * 3];  // preload the shared palette
            for (int k = 0; k < q; k++) colorTable[k] = (byte) io.read();
            for (int k = 0; k < images.length; k++) {
                // A non-zero marker leaves images[k] null and reads no frame data.
                if ((q = io.read()) == 0) {
                    // Each row gets one leading filter byte, so a 10x4 frame needs 44 bytes.
                    int frameWidth = (io.read() << 8) | io.read(), frameHeight = (io.read() << 8) | io.read(),
                            numBytes = (frameWidth * frameHeight) + frameHeight;
                    // The 41 bytes cover the signature, the IHDR chunk and the PLTE length and
                    // type. The rest holds the PLTE CRC, tRNS, IDAT length, type and CRC, the 11
                    // bytes of zlib and block headers plus Adler-32, the pixels, and IEND. For
                    // example, 16 colours with no tRNS and a 10x4 frame give 41+48+4+12+11+44+12 =
                    // 172.
                    byte workingFormat[] = new byte[41 + (paletteEntries * 3) + 4 + ((colorType & 0x80) > 0 ? 13 : 0) + 12 + 11 + numBytes + 12];
                    // set up .png header
                    workingFormat[0] = (byte) 0x89;
                    workingFormat[1] = (byte) 0x50;
                    workingFormat[2] = (byte) 0x4E;
                    workingFormat[3] = (byte) 0x47;
                    workingFormat[4] = (byte) 0x0D;
                    workingFormat[5] = (byte) 0x0A;
                    workingFormat[6] = (byte) 0x1A;
                    workingFormat[7] = (byte) 0x0A;
                    // .png 0x0000000D
                    workingFormat[8] = (byte) 0;
                    workingFormat[9] = (byte) 0;
                    workingFormat[10] = (byte) 0;
                    workingFormat[11] = (byte) 0x0D;
                    // .png 0x49484452
                    workingFormat[12] = (byte) 0x49;
                    workingFormat[13] = (byte) 0x48;
                    workingFormat[14] = (byte) 0x44;
                    workingFormat[15] = (byte) 0x52;
                    workingFormat[16] = (byte) (frameWidth >> 24);
                    workingFormat[17] = (byte) (frameWidth >> 16);
                    workingFormat[18] = (byte) (frameWidth >> 8);
                    workingFormat[19] = (byte) frameWidth;
                    workingFormat[20] = (byte) (frameHeight >> 24);
                    workingFormat[21] = (byte) (frameHeight >> 16);
                    workingFormat[22] = (byte) (frameHeight >> 8);
                    workingFormat[23] = (byte) frameHeight;
                    workingFormat[24] = (byte) ((colorType >> 3) & 0x0F);
                    workingFormat[25] = (byte) (colorType & 0x07);
                    // The CRC covers the type and the 13 data bytes. The compression, filter and
                    // interlace bytes stay 0 from array creation.
                    int crc = crc32(workingFormat, 12, 29);  // IHDR CRC
                    workingFormat[29] = (byte) (crc >> 24);
                    workingFormat[30] = (byte) (crc >> 16);
                    workingFormat[31] = (byte) (crc >> 8);
                    workingFormat[32] = (byte) crc;
                    // PLTE length
                    workingFormat[33] = (byte) (paletteEntries * 3 >> 24);
                    workingFormat[34] = (byte) (paletteEntries * 3 >> 16);
                    workingFormat[35] = (byte) (paletteEntries * 3 >> 8);
                    workingFormat[36] = (byte) (paletteEntries * 3);
                    // .png 0x504C5445
                    workingFormat[37] = (byte) 0x50;
                    workingFormat[38] = (byte) 0x4C;
                    workingFormat[39] = (byte) 0x54;
                    workingFormat[40] = (byte) 0x45;
                    System.arraycopy(colorTable, 0, workingFormat, 41, paletteEntries * 3);
                    q = 41 + (paletteEntries * 3);
                    crc = crc32(workingFormat, 37, q);  // PLTE CRC
                    workingFormat[q++] = (byte) (crc >> 24);
                    workingFormat[q++] = (byte) (crc >> 16);
                    workingFormat[q++] = (byte) (crc >> 8);
                    workingFormat[q++] = (byte) crc;
                    // The next chunk's type follows the PLTE CRC and that chunk's own 4-byte
                    // length.
                    int crcStart = 37 + (12 + (paletteEntries * 3));  // type field of the next chunk

                    if ((colorType & 0x80) > 0) {
                        // This skips the three high length bytes, which stay zero.
                        q += 3;
                        workingFormat[q++] = (byte) 1;  // tRNS length 1: palette index 0 is fully transparent
                        // .png 0x74524E53
                        workingFormat[q++] = (byte) 0x74;
                        workingFormat[q++] = (byte) 0x52;
                        workingFormat[q++] = (byte) 0x4E;
                        workingFormat[q++] = (byte) 0x53;
                        q++;  // alpha 0
                        crc = crc32(workingFormat, crcStart, q);
                        workingFormat[q++] = (byte) (crc >> 24);
                        workingFormat[q++] = (byte) (crc >> 16);
                        workingFormat[q++] = (byte) (crc >> 8);
                        workingFormat[q++] = (byte) crc;
                        // The tRNS chunk is 13 bytes, which shifts the start of the IDAT type.
                        crcStart += 13;
                    }

                    // LENGTH
                    workingFormat[q++] = (byte) (11 + numBytes >> 24);
                    workingFormat[q++] = (byte) (11 + numBytes >> 16);
                    workingFormat[q++] = (byte) (11 + numBytes >> 8);
                    workingFormat[q++] = (byte) (11 + numBytes);

                    // TYPE
                    workingFormat[q++] = (byte) 0x49;
                    workingFormat[q++] = (byte) 0x44;
                    workingFormat[q++] = (byte) 0x41;
                    workingFormat[q++] = (byte) 0x54;
                    // zlib header
                    workingFormat[q++] = (byte) 0x78;
                    workingFormat[q++] = (byte) 0xDA;
                    // single final deflate block, stored without compression
                    workingFormat[q++] = (byte) 1;
                    workingFormat[q++] = (byte) (numBytes & 0x00FF);
                    workingFormat[q++] = (byte) ((numBytes >> 8) & 0xFF);
                    workingFormat[q++] = (byte) ((numBytes ^ 0xFF) & 0x00FF);
                    workingFormat[q++] = (byte) (((numBytes >> 8) ^ 0xFF) & 0xFF);
                    for (int r = 0; r < frameHeight; r++) {
                        workingFormat[q++] = (byte) 0;  // filter
                        for (int s = 0; s < frameWidth; s++) {
                            workingFormat[q] = (byte) io.read();
                            q++;
                        }
                    }
                    // Adler-32 checksum of the uncompressed data
                    int s1 = 1, s2 = 0;
                    // This marks the first filter byte, so Adler-32 covers exactly numBytes.
                    int endMinus = q - numBytes;
                    for (int n = endMinus; n < q; n++) {
                        s1 = (s1 + (workingFormat[n] & 0xFF)) % 65521;
                        s2 = (s2 + s1) % 65521;
                    }
                    int chk = (s2 << 16) + s1;
                    workingFormat[q++] = (byte) ((chk >> 24) & 0xFF);
                    workingFormat[q++] = (byte) ((chk >> 16) & 0xFF);
                    workingFormat[q++] = (byte) ((chk >> 8) & 0xFF);
                    workingFormat[q++] = (byte) (chk & 0xFF);
                    // The CRC runs from the IDAT type through the Adler-32.
                    crc = crc32(workingFormat, crcStart, q);  // IDAT CRC
                    workingFormat[q++] = (byte) (crc >> 24);
                    workingFormat[q++] = (byte) (crc >> 16);
                    workingFormat[q++] = (byte) (crc >> 8);
                    workingFormat[q++] = (byte) crc;

                    // IEND chunk: zero length, type and its fixed CRC
                    q += 4;
                    workingFormat[q++] = (byte) 0x49;
                    workingFormat[q++] = (byte) 0x45;
                    workingFormat[q++] = (byte) 0x4E;
                    workingFormat[q++] = (byte) 0x44;
                    workingFormat[q++] = (byte) 0xAE;
                    workingFormat[q++] = (byte) 0x42;
                    workingFormat[q++] = (byte) 0x60;
                    // This is the last array index, so there is no increment.
                    workingFormat[q] = (byte) 0x82;

                    images[k] = Image.createImage(workingFormat, 0, workingFormat.length);  // store image in array
                    // One separator byte is consumed after each frame's pixels.
                    io.read();   // end of frame
                }
                // The gauge moves every third frame, and k < numFrames keeps it below progressInit
                // + span. For example, init 10, max 50 and 30 frames give 30 at k 15.
                if (k % 3 == 0 && progressMax != 0) progressIndicator.setValue(progressInit + ((k * progressMax) / numFrames));
            }
            io.close();  // also close source
        } catch (Exception e) {
            e.printStackTrace();
            try {
                io.close();
            } catch (Exception ignored) {
            }
        }
        // After an exception, frames already built stay and the rest are null. The result is null
        // if the failure came before allocation.
        return images;
    }


    /**
     * gets the CRC (Cyclic Redundancy Check) of the specified byte array.
     * - PNG stores one after each chunk
     * @param buf     the array to generate the CRC of
     * @param start   starting index into array
     * @param end     ending index into array (exclusive)
     * @return        the CRC value for this array
     */
    private static final int crc32(byte buf[], int start, int end) {
        int i, j;
        // The table is built once, on the first call.
        if (crcTable == null) {
            // use 0xedb88320L, the reversed CRC-32 polynomial used by .png files
            crcTable = new long[256];
            for (i = 0; i < 256; i++) {
                long c = i;
                for (j = 0; j < 8; j++) {
                    if ((c & 1) == 1) {
                        c = 0xedb88320L ^ (c >> 1);
                    } else {
                        c >>= 1;
                    }
                }
                crcTable[i] = c;
            }
        }

        // This is the CRC-32 preset; the inversion in the return completes it.
        long crc = 0xffffffffL;
        for (i = start; i < end; i++) {
            // Sign extension of buf[i] only sets bits above 8, which the mask drops.
            crc = crcTable[(int) ((crc ^ buf[i]) & 0xff)] ^ (crc >> 8);
        }
        return (int) (crc ^ 0xffffffffL);
    }
}
