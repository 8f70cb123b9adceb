package app.fragment;

/**
 * First in, first out list of {@link PendingPost}s.
 */
final class PendingPostQueue {

    private PendingPost head;
    private PendingPost tail;

    synchronized void enqueue(PendingPost post) {
        if (tail != null) {
            tail.next = post;
            tail = post;
        } else {
            head = tail = post;
        }
    }

    synchronized PendingPost poll() {
        PendingPost post = head;
        if (head != null) {
            head = head.next;
            if (head == null) {
                tail = null;
            }
        }
        return post;
    }
}
