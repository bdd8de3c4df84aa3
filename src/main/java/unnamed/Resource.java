/*
 * Reference-counted base for cached resources. Subclasses call addRef once they load, and holders
 * call release when done with them. When the count drops to zero or below, the entry is removed
 * from the owner's cache, keyed by name if one was given and otherwise by the source's label. The
 * links to the owner, source and name are then dropped.
 */
package unnamed;

/**
 * Resource - 리소스 베이스 클래스
 */
public abstract class Resource {

    protected ResourceLoader owner; // 리소스 로더
    protected MenuItem source; // 원본 MenuItem
    private String name; // 리소스 이름
    private int flags; // 플래그
    protected int refCount; // 참조 카운트
    /**
     * Stays 0 until a subclass marks the resource as loaded.
     */
    protected int size; // 크기

    /**
     * 리소스 생성
     */
    public Resource(ResourceLoader owner, MenuItem source, String name, int flags) {
        this.owner = owner;
        this.source = source;
        this.name = name;
        this.flags = flags;
        this.refCount = 0;
        this.size = 0;
    }

    public final ResourceLoader getOwner() {
        return this.owner;
    }

    /**
     * 리소스 해제
     */
    public void release() {
        // A release after cleanup finds source null, so it only decrements the count again and
        // touches no cache.
        this.refCount--;
        if (this.refCount <= 0) {
            if (this.source != null) {
                if (this.name == null) {
                    this.owner.getCache().remove(this.source.label);
                } else {
                    this.owner.getCache().remove(this.name);
                }
            }
            this.owner = null;
            this.source = null;
            this.name = null;
        }
    }

    /**
     * 참조 카운트 증가
     */
    public final void addRef() {
        this.refCount++;
    }

    public final int getFlags() {
        return this.flags;
    }

    public final int getSize() {
        return this.size;
    }
}
