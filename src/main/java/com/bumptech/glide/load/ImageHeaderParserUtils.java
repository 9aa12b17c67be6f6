/*
 * Asks a list of image header parsers, in list order, for an image's orientation or type, and
 * returns the first answer that is not the unknown value (-1 for orientation, UNKNOWN for type).
 * Each public method adapts one source (a file descriptor rewinder, an InputStream or a
 * ByteBuffer) into a small reader callback, and getOrientationInternal and getTypeInternal do the
 * looping. Between parsers the source is brought back to its start, so every parser reads the same
 * bytes from the beginning. A null source or an empty parser list gives the unknown value.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {
    public static int getOrientation(final List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(com.bumptech.glide.load.ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream inputStream = null;
                int orientation;
                try {
                    // A new buffered stream is opened over the rewound descriptor for every
                    // parser, so one parser's reads never move the next parser's starting point.
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = imageHeaderParser.getOrientation(inputStream, arrayPool);
                } catch (Throwable th) {
                    // inputStream is still null if opening the stream failed, so only a stream
                    // that was actually created is released.
                    if (inputStream != null) {
                        inputStream.release();
                    }
                    // Rewinding on the failure path as well leaves the descriptor at its start for
                    // the caller, even when this parser throws.
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                inputStream.release();
                parcelFileDescriptorRewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    public static int getOrientation(List list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return -1;
        }
        // Resetting between parsers needs mark support, so a stream without it is wrapped in a
        // buffered stream that has it.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // The mark must stay valid while a parser reads, so each parser is expected to read fewer
        // than 5242880 bytes; beyond that, reset is not guaranteed to come back here.
        inputStream.mark(5242880);
        final InputStream finalInputStream = inputStream;
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(finalInputStream, arrayPool);
                } finally {
                    // reset sits in finally, so even a parser that throws leaves the stream back
                    // at the mark.
                    finalInputStream.reset();
                }
            }
        });
    }

    public static int getOrientation(List list, final ByteBuffer byteBuffer, final ArrayPool arrayPool) throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return getOrientationInternal(list, new OrientationReader() {
            @Override
            public int getOrientation(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, arrayPool);
                } finally {
                    // rewind sets the position back to 0 and discards any mark, so the next parser
                    // or the caller starts from the first byte.
                    byteBuffer.rewind();
                }
            }
        });
    }

    /**
     * Stops at the first parser whose result is not -1; an IOException from any parser ends the
     * loop and reaches the caller. Example: if the parsers return -1 and then 6, the result is 6
     * and any later parser is never called.
     */
    private static int getOrientationInternal(List list, OrientationReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            int orientation = reader.getOrientation((com.bumptech.glide.load.ImageHeaderParser) list.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    public static ImageHeaderParser.ImageType getType(List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool arrayPool) throws IOException {
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(com.bumptech.glide.load.ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream inputStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    type = imageHeaderParser.getType(inputStream);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        inputStream.release();
                    }
                    parcelFileDescriptorRewinder.rewindAndGet();
                    throw th;
                }
                inputStream.release();
                parcelFileDescriptorRewinder.rewindAndGet();
                return type;
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        inputStream.mark(5242880);
        final InputStream finalInputStream = inputStream;
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(finalInputStream);
                } finally {
                    finalInputStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(list, new TypeReader() {
            @Override
            public ImageHeaderParser.ImageType getType(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                } finally {
                    byteBuffer.rewind();
                }
            }
        });
    }

    /**
     * Uses the same first-answer-wins loop as for orientation, with UNKNOWN meaning "try the next
     * parser".
     */
    private static ImageHeaderParser.ImageType getTypeInternal(List list, TypeReader reader) throws IOException {
        int size = list.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = reader.getType((com.bumptech.glide.load.ImageHeaderParser) list.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Each source supplies how one parser is run against it, including putting the source back
     * afterwards, while the loop itself is shared.
     */
    private interface OrientationReader {
        int getOrientation(com.bumptech.glide.load.ImageHeaderParser imageHeaderParser) throws IOException;
    }

    private interface TypeReader {
        ImageHeaderParser.ImageType getType(com.bumptech.glide.load.ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
