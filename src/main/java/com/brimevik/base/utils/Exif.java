package com.brimevik.base.utils;

/**
 * Reads the orientation of a JPEG from its EXIF (APP1) segment.
 */
public class Exif {
    private static final int TAG_ORIENTATION = 0x0112;

    /** Degrees to turn the picture clockwise to stand it upright: 0, 90, 180 or 270; 0 when unknown. */
    public static int getOrientation(byte[] jpeg) {
        // Anything that does not begin with the JPEG start-of-image marker gives 0.
        if (jpeg == null || jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
            return 0;
        }
        int offset = 2;
        // The scan walks segment by segment and stops at the first byte that is not a marker.
        while (offset + 4 <= jpeg.length && (jpeg[offset] & 0xFF) == 0xFF) {
            int marker = jpeg[offset + 1] & 0xFF;
            // The length is big-endian and counts its own two bytes. E.g. a segment at offset 2
            // with length 16 puts the next marker at 20.
            int length = read(jpeg, offset + 2, 2, false);
            // Start of scan or end of image: the pixels begin and no metadata follows.
            if (marker == 0xDA || marker == 0xD9 || length < 2) {
                return 0;
            }
            if (marker == 0xE1 && length >= 8 && offset + 2 + length <= jpeg.length
                    && read(jpeg, offset + 4, 4, false) == 0x45786966) {
                // The TIFF header begins 10 bytes past the marker: 2 for the marker, 2 for the
                // length and 6 for the identifier. end bounds every read to this segment.
                return orientationFromTiff(jpeg, offset + 10, offset + 2 + length);
            }
            offset += 2 + length;
        }
        return 0;
    }

    private static int orientationFromTiff(byte[] jpeg, int tiff, int end) {
        if (tiff + 8 > end) {
            return 0;
        }
        int byteOrder = read(jpeg, tiff, 2, false);
        boolean littleEndian = byteOrder == 0x4949;
        if (!littleEndian && byteOrder != 0x4D4D) {
            return 0;
        }
        // The first IFD's offset is counted from the start of the TIFF header.
        int ifd = tiff + read(jpeg, tiff + 4, 4, littleEndian);
        if (ifd + 2 > end) {
            return 0;
        }
        int entries = read(jpeg, ifd, 2, littleEndian);
        for (int i = 0; i < entries; i++) {
            // Each IFD entry is 12 bytes: tag, type, count, then a value field whose first two
            // bytes hold the orientation.
            int entry = ifd + 2 + i * 12;
            if (entry + 12 > end) {
                return 0;
            }
            if (read(jpeg, entry, 2, littleEndian) == TAG_ORIENTATION) {
                return toDegrees(read(jpeg, entry + 8, 2, littleEndian));
            }
        }
        return 0;
    }

    /** Degrees to turn clockwise for an EXIF orientation value; 0 for the values that turn none. */
    public static int toDegrees(int orientation) {
        switch (orientation) {
            case 3:
                return 180;
            case 6:
                return 90;
            case 8:
                return 270;
            default:
                return 0;
        }
    }

    private static int read(byte[] bytes, int offset, int length, boolean littleEndian) {
        int value = 0;
        for (int i = 0; i < length; i++) {
            // E.g. bytes 0x01 0x02 read as 0x0102 big-endian or 0x0201 little-endian.
            int b = bytes[littleEndian ? offset + length - 1 - i : offset + i] & 0xFF;
            value = (value << 8) | b;
        }
        return value;
    }
}
