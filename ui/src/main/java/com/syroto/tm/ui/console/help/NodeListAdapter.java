package com.syroto.tm.ui.console.help;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Lets a DOM node list be walked with a for-each loop.
 */
public class NodeListAdapter implements Iterable<Node> {

	private final NodeList nodeList;

	/**
	 * @param nodeList
	 *            the node list to walk
	 */
	public NodeListAdapter(NodeList nodeList) {
		this.nodeList = nodeList;
	}

	/**
	 * @return an iterator over the nodes of the list, in order
	 */
	@Override
	public Iterator<Node> iterator() {
		return new Iterator<Node>() {
			private int index = 0;

			@Override
			public boolean hasNext() {
				// The length is read on every call rather than kept, so a live node list that
				// changes during the walk is followed as it changes.
				return index < nodeList.getLength();
			}

			@Override
			public Node next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				// Hands out the item at the current index and then advances, so the first call
				// returns item(0).
				return nodeList.item(index++);
			}
		};
	}
}
