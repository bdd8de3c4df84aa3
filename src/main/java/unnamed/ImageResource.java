/*
 * An image resource whose picture is decoded from entries read through the owner's loader into the
 * owner's shared buffer. The image is read either straight from its source entry or from a body
 * entry whose start is overwritten by a separately stored header. A successful load adds a
 * reference and sets size to 1, while any failure is reported to the app and load returns false.
 * release disposes the decoded image only once no references remain.
 */
package unnamed;

import com.nttdocomo.ui.Image;

import java.io.DataInputStream;

/**
 * ImageResource - 이미지 리소스
 */
public final class ImageResource extends Resource {

    Image image; // 이미지 객체
    private MenuItem extraHeader;

    /**
     * 이미지 리소스 생성
     */
    public ImageResource(ResourceLoader owner, MenuItem source, MenuItem extraHeader, String name, int flags) {
        super(owner, source, name, 0);
        this.extraHeader = extraHeader;
    }

    /**
     * 이미지 로드
     */
    public final boolean load() {
        boolean success = false;
        // The owner's shared buffer is overwritten by every load, so it must hold the header
        // offset plus the whole body.
        byte[] buffer = super.owner.getBuffer();
        DataInputStream stream = null;
        try {
            if (this.extraHeader == null) {
                stream = super.owner.getLoader().openEntryOf(this.source);
                // The source entry's value is used as its byte length.
                Drawing.readFully(stream, buffer, 0, this.source.value);
                this.image = Painter.loadImage(buffer, 0, this.source.value);
            } else {
                stream = super.owner.getLoader().openEntryOf(this.extraHeader);
                // The header entry starts with two ints: the offset at which the body is placed,
                // and how many header bytes to copy. A UTF string follows, which is skipped before
                // the raw header bytes are read to the buffer start.
                int headerLen = stream.readInt();
                int dataLen = stream.readInt();
                stream.readUTF();
                Drawing.readFully(stream, buffer, 0, this.extraHeader.value);
                stream.close();

                stream = super.owner.getLoader().openEntry(this.source.label);
                // The body is read in after headerLen bytes, and the dataLen header bytes are
                // copied over its start (signature, screen and colour table) before decoding.
                Drawing.readFully(stream, buffer, headerLen, this.source.value);
                stream.close();

                System.arraycopy(buffer, 0, buffer, headerLen, dataLen);
                this.image = Painter.loadImage(buffer, headerLen, this.source.value);
            }

            // The reference is added only on success, so a failed load leaves the count unchanged.
            this.addRef();
            super.size = 1;
            success = true;
        } catch (Throwable t) {
            // Any exception, including an error, is handed to the app's error handler instead of
            // being thrown.
            super.owner.getContext().getApp().setError(t);
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Throwable ignored) {}
            }
        }
        // A collection is requested after every attempt, successful or not.
        System.gc();
        return success;
    }

    public final void release() {
        super.release();
        // super.release has already decremented the count, so the image is disposed only when that
        // brought it to zero.
        if (super.refCount == 0 && this.image != null) {
            this.image.dispose();
            this.image = null;
        }
        // The header link is dropped on every release, not just the last one.
        this.extraHeader = null;
    }

    public final Image getImage() {
        return this.image;
    }
}
