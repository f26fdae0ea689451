/*
 * Turns TransactionData to and from UTF-8 JSON bytes with the SDK's shared Nson, one queue entry
 * per item.
 */
package com.fendabex.adiscope.core.filequeue;

import com.fendabex.adiscope.core.model.request.TransactionData;
import com.fendabex.adiscope.util.Utils;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Stores a queued item as its JSON text.
 */
public class TransactionDataConverter implements com.squareup.tape2.ObjectQueue.Converter<TransactionData> {
    private final Class<TransactionData> type;

    public TransactionDataConverter(Class<TransactionData> type) {
        this.type = type;
    }

    @Override
    public TransactionData from(byte[] source) {
        // The bytes must be the UTF-8 JSON that toStream wrote. type.cast throws if the parser
        // returns another class.
        return type.cast(Utils.getNson().fromJson(new String(source, StandardCharsets.UTF_8), type));
    }

    @Override
    public void toStream(TransactionData value, OutputStream sink) throws IOException {
        sink.write(Utils.getNson().toJson(value).getBytes(StandardCharsets.UTF_8));
    }
}
