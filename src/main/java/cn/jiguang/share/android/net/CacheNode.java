package cn.jiguang.share.android.net;

/** An entry of LruCache's doubly linked list. */
class CacheNode<K, V> {
    K key;
    V value;
    CacheNode<K, V> prev;
    CacheNode<K, V> next;
    long time;
}
