/**
 * 双向循环链表实现
 * 
 * 管理一组预分配的链表节点，支持节点的取出与放回，维护循环结构指针关系。
 */
public final class LinkedRing{
    /**
     * This is the entry node of the ring, and null means the ring is empty. Its predecessor is the
     * tail that removeLast takes and before which addLast inserts.
     */
    private LinkNode head;

    private LinkedRing(){}

    /**
     * 创建指定容量的双向链表
     * 
     * @param proto 链表节点原型，用于创建池中的节点
     * @param capacity 链表容量，即池中预分配的节点数量
     * @param growth 保留参数，当前未使用
     */
    public LinkedRing(LinkNode proto, int capacity, int growth){
        // The prototype itself becomes head and stays in the ring, so the ring holds capacity + 1
        // nodes.
        head = proto;
        proto.next = head;
        proto.prev = head;

        for(int i = 0; i < capacity; i++){
            LinkNode node = proto.newInstance();
            // Inserting before head appends at the tail: with capacity 2 the order is proto, n1,
            // n2.
            node.insertBefore(proto);
        }
    }

    /**
     * 移除并返回链表的最后一个节点
     * 
     * @return 最后一个节点，如果链表为空则返回null
     */
    public final LinkNode removeLast(){
        if(head != null){
            LinkNode ret;
            // A head that is its own predecessor is the only node left; it is returned with its
            // self-links intact, and the ring becomes empty.
            if(head.equals(head.prev)){
                ret = head;
                head = null;
            }else{
                ret = head.prev;
                ret.unlink();
            }
            return ret;
        }
        return null;
    }

    /**
     * 将节点添加到链表末尾
     * 
     * @param node 要添加的节点
     */
    public final void addLast(LinkNode node){
        if(head != null){
            node.insertBefore(head);
        }else{
            head = node;
            head.prev = head;
            head.next = head;
        }
    }
}
