/**
 * 双向链表节点基类
 *
 * <p>实现循环双向链表的基础节点，提供链表的基本操作：
 * <ul>
 *   <li>插入节点：将当前节点插入到指定节点之前</li>
 *   <li>删除节点：从链表中移除当前节点</li>
 * </ul>
 *
 * <p>链表为循环结构，头节点的前驱为尾节点，尾节点的后继为头节点。
 *
 * <p>静态计数器统计创建过的节点总数。
 *
 */

public abstract class LinkNode{
    /**
     * 后继节点指针
     */
    public LinkNode next;

    /**
     * 前驱节点指针
     */
    public LinkNode prev;

    /// 实例计数器
    private static int instanceCount = 0;

    /**
     * 插入当前节点到目标节点之前
     *
     * 将当前节点作为新节点插入到指定节点的前方，更新相关节点的指针关系。
     * 原目标节点的前驱与当前节点建立链接，当前节点与目标节点双向连接。
     *
     * @param at 目标参考节点，当前节点将插入到此节点之前
     */
    public final void insertBefore(LinkNode at) {
        // at must already be in a ring, and this node must not be in one, or that ring is left
        // broken. Inserting before a ring's head appends at its tail.
        next = at;
        prev = at.prev;
        //先让原前驱指向自己，再修改目标节点的前驱
        at.prev.next = this;
        at.prev = this;
    }

    /**
     * 构造新的链表节点
     *
     * 初始化节点并递增实例计数。
     */
    public LinkNode(){
        // Counts every node ever constructed; nothing decrements it.
        instanceCount++;
    }

    /**
     * 从链表中移除当前节点
     *
     * 将当前节点从双向链表中解除链接，更新前后节点的指针关系。
     * 调用前需确保节点已正确链接到链表中。
     */
    public final void unlink(){
        LinkNode n = next;
        LinkNode p = prev;

        // This needs next and prev to be set. Afterwards both are null, so a second unlink throws
        // NullPointerException. In a one-node ring, n and p are this node.
        n.prev = p;
        p.next = n;

        //断开自身的前后引用
        this.prev = null;
        this.next = null;
    }

    /**
     * 创建当前类型链表节点实例
     *
     * 创建新的同类型链表节点对象，用于填充链表。
     */
    public abstract LinkNode newInstance();

}
