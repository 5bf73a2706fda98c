/*
 * Stateless singleton transformer that returns its input cast to byte[] without copying; any other
 * input type throws ClassCastException.
 */
package barcode.logging;

public final class BytesPassthrough implements N3.Transformer {
    public static final BytesPassthrough INSTANCE;

    private BytesPassthrough() {
    }

    @Override
    public final Object apply(Object input) {
        byte[] bytes = (byte[])input;
        return bytes;
    }

    static {
        BytesPassthrough instance = new BytesPassthrough();
        INSTANCE = instance;
    }
}
