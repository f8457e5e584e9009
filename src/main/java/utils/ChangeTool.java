package utils;

/**
 * Byte and hex conversions for the reader's replies.
 */
public class ChangeTool {
    /**
     * Bytes start (inclusive) to end (exclusive) as uppercase hex with no separators.
     */
    public static String ByteArrToHex(byte[] inBytArr, int start, int end) {
        StringBuilder strBuilder = new StringBuilder();
        for (int i = start; i < end; i++) {
            strBuilder.append(String.format("%02X", inBytArr[i]));
        }
        return strBuilder.toString();
    }
}
