/*
 * A fixed-capacity cache kept as a doubly linked list of CacheNodes, with the most recently used
 * entry at head and the eviction candidate at tail. put inserts at head after evicting from the
 * tail, and get moves a found node to head. Both methods are synchronized on the cache, so head,
 * tail and size change together. put rebuilds size and tail from head when they disagree with the
 * list.
 */
package cn.jiguang.share.android.net;

import cn.jiguang.share.android.utils.Logger;

public class LruCache<K, V> {

	private CacheNode<K, V> head;
	private CacheNode<K, V> tail;
	private int size;
	private int maxSize;

	public LruCache(int maxSize) {
		this.maxSize = maxSize;
	}

	public synchronized boolean put(K key, V value) {
		// A null key or a capacity of 0 or less stores nothing and returns false.
		if (key == null || this.maxSize <= 0) {
			return false;
		}

		CacheNode<K, V> node = null;
		// Evicts from the tail until there is room; the last evicted node is reused for the new
		// entry instead of allocating one.
		while (size >= maxSize) {
			node = tail;
			// A null tail while size is at capacity means the list and the counters disagree. size
			// and tail are rebuilt by walking from head, and the loop then evicts normally.
			if (node == null) {
				Logger.w(strings[1], strings[0]);
				CacheNode<K, V> current = head;
				if (current == null) {
					size = 0;
					tail = null;
					continue;
				}

				int count = 1;
				while (current.next != null) {
					current = current.next;
					count++;
				}
				size = count;
				tail = current;
			} else {
				tail = tail.prev;
				// Removing the only node also clears head.
				if (tail == null) head = null; else tail.next = null;
				size--;
			}
		}

		if (node == null) {
			node = new CacheNode<K, V>();
		}

		node.time = System.currentTimeMillis();
		node.key = key;
		node.value = value;
		node.prev = null;
		// Duplicate keys are not replaced: a second put adds a new node in front, and get,
		// searching from head, finds the newest one first.
		node.next = head;

		// size 0 means the list is empty, so the new node is also the tail.
		if (size == 0) {
			tail = node;
		} else if (head != null) {
			head.prev = node;
		} else {
			// A nonzero size with no head is another mismatch, so the list restarts with this node
			// alone.
			Logger.w(strings[1], strings[2]);
			tail = node;
			size = 0;
		}

		head = node;
		size++;
		return true;
	}

	public synchronized V get(K key) {
		// An empty list resets size and tail to agree with it.
		if (head == null) {
			size = 0;
			tail = null;
			return null;
		}

		// put rejects null keys, so head.key is never null; a null argument is simply not found.
		if (head.key.equals(key)) {
			return head.value;
		}

		CacheNode<K, V> node = head;

		do {
			if (node.next == null) {
				return null;
			}

			node = node.next;
			if (node.key.equals(key)) {
				// Unlinks the found node, moving tail back when the node was last, then relinks it
				// at head; size is unchanged and node.time is not refreshed. For A→B→C, get(C)
				// gives C→A→B with tail B.
				if (node.next == null) {
					node.prev.next = null;
					tail = node.prev;
				} else {
					node.prev.next = node.next;
					node.next.prev = node.prev;
				}
				node.prev = null;
				node.next = this.head;

				this.head.prev = node;
				this.head = node;

				return node.value;
			}
		} while (true);
	}





	private static final String[] strings;
	// Decodes the obfuscated string table.
	static{
		// Fills slots 0, 1 and 2 in turn and then publishes the array to strings, using the same
		// steps as DigestUtils' table with a different set of five XOR values.
		String[] decoded = new String[3];
		String[] target = decoded;
		int slot = 0;
		String source = "";
		int step = -1;
		outer :
		do {
			char[] chars = source.toCharArray();
			int length = chars.length;
			int pos = 0;
			char[] buffer = chars;
			int state;
			if (length == 1) {
				state = 0;
			} else {
				state = 1;
			}
			while (true) {
				if (state == 0) {
					char[] cs = buffer;
					int p = pos;
					while (true) {
						char c = cs[p];
						int mask;
						mask = pos % 5;
						switch (mask) {
							case 0:
								mask = 60;
								break;
							case 1:
								mask = 50;
								break;
							case 2:
								mask = 57;
								break;
							case 3:
								mask = 39;
								break;
							default:
								mask = 30;
						}
						cs[p] = (char) (c ^ mask);
						pos++;
						if (length != 0) {
							break;
						}
						cs = buffer;
						p = length;
					}
					state = 1;
				} else {
					if (length <= pos) {
						String intern = new String(buffer).intern();
						switch (step) {
							case 0:
								target[slot] = intern;
								target = decoded;
								slot = 2;
								source = "";
								step = 1;
								continue outer;
							case 1:
								target[slot] = intern;
								strings = decoded;
								break outer;
							default:
								target[slot] = intern;
								target = decoded;
								slot = 1;
								source = "";
								step = 0;
								continue outer;
						}
					}
					state = 0;
				}
			}
		} while (true);
	}
}
