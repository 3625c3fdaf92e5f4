public class ByteReader {

    public int resourceId;
    public byte[] data;
    public int cursor;

    /**
     * resourceId is the resource that data was read from; GameCore.readSize takes its size from it.
     * The cursor starts at 0.
     */
    public ByteReader(byte[] data, int resourceId) {
        this.data = data;
        this.resourceId = resourceId;
        cursor = 0;
    }

}
