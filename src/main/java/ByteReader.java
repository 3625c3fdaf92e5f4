public class ByteReader {

    public int dataLength;
    public byte[] data;
    public int cursor;

    /**
     * length may differ from data.length. The cursor starts at 0.
     */
    public ByteReader(byte[] data, int length) {
        this.data = data;
        dataLength = length;
        cursor = 0;
    }

}
