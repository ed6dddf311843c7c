package com.syroto.tm.core.internal;

import com.syroto.tm.core.Activator;
import com.syroto.tm.core.services.at.IAtListener;
import com.syroto.tm.core.services.at.IAtService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;

/**
 * The AT commands of one port. Commands go one at a time: the next one is written when the reply of
 * the previous one ended with a final result line (OK, ERROR, +CME ERROR, +CMS ERROR) or timed out.
 */
public class AtService implements IAtService {

	/** How long a command waits for its final result, in ms. */
	static final long TIMEOUT = 5000;

	/** One queued command. */
	private static final class Command {

		final String text;

		final IAtListener listener;

		final long timeout;

		final List<String> lines = new ArrayList<String>();

		ScheduledFuture<?> timer;

		Command(String text, IAtListener listener, long timeout) {
			this.text = text;
			this.listener = listener;
			this.timeout = timeout;
		}
	}

	private final Port port;

	private final List<IAtListener> listeners = new CopyOnWriteArrayList<IAtListener>();

	private final Deque<Command> queue = new ArrayDeque<Command>();

	private final StringBuilder line = new StringBuilder();

	private Command current;

	AtService(Port port) {
		this.port = port;
	}

	public void sendAtCommand(String command, IAtListener listener) {
		send(command, listener, TIMEOUT);
	}

	public void addAtListener(IAtListener listener) {
		listeners.add(listener);
	}

	public void removeAtListener(IAtListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Queues a command with its own timeout.
	 */
	void send(String command, IAtListener listener, long timeout) {
		synchronized (this) {
			// Queued under the lock but written by next() outside it, so the write never holds the
			// lock.
			queue.add(new Command(command, listener, timeout));
		}
		next();
		// next() writes nothing on a closed port, so without this the command would wait for ever.
		if (port.isClosed()) {
			failAll();
		}
	}

	/**
	 * Sends a command and waits for its reply; never on the reader thread.
	 * 
	 * @param onOk
	 *            run on the reader thread when the reply came, before the bytes after it are read
	 * @return the reply, or null on error or timeout
	 */
	String call(String command, long timeout, final Runnable onOk) {
		final CompletableFuture<String> reply = new CompletableFuture<String>();
		send(command, new IAtListener() {

			public void onATMessage(String value) {
				if (onOk != null) {
					onOk.run();
				}
				reply.complete(value);
			}

			public void onError() {
				reply.complete(null);
			}
		}, timeout);
		try {
			// Blocks until a final result, the timeout or failAll; the reply is read on the reader
			// thread, so calling this there would block it for good.
			return reply.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} catch (ExecutionException e) {
			return null;
		}
	}

	private void next() {
		final Command command;
		synchronized (this) {
			// One command at a time: the next waits until current is cleared by its final line,
			// its timeout or failAll.
			if (current != null || queue.isEmpty()) {
				return;
			}
			if (port.isClosed()) {
				return;
			}
			command = queue.poll();
			current = command;
			// Drops a partial line left from before, so it can't become the first line of this
			// reply.
			line.setLength(0);
			try {
				// The timer is set inside the lock and before the write, because a fast final line
				// cancels command.timer.
				command.timer = port.schedule(() -> timedOut(command), command.timeout);
			} catch (RejectedExecutionException e) {
				// the port closed meanwhile
				current = null;
				// Back at the head, so the order of the queue is kept.
				queue.addFirst(command);
				return;
			}
		}
		port.writeAt(command.text);
	}

	private void timedOut(Command command) {
		synchronized (this) {
			// A timeout that fires after the final line was handled, or after failAll, does
			// nothing.
			if (current != command) {
				return;
			}
			current = null;
		}
		finish(command, null);
		next();
	}

	/**
	 * AT text from the target.
	 * 
	 * @param framed
	 *            true when it came in a development-mode frame: the port-wide listeners get it
	 */
	void received(String text, boolean framed) {
		if (framed) {
			Listeners.tell(listeners, l -> l.onATMessage(text));
		}
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '\r' || c == '\n') {
				if (line.length() > 0) {
					String complete = line.toString();
					line.setLength(0);
					lineReceived(complete);
				}
			} else {
				line.append(c);
			}
		}
		// "+++" has no line end; its OK has one
	}

	private void lineReceived(String text) {
		Command command;
		boolean ok;
		synchronized (this) {
			command = current;
			// Lines with no command waiting are dropped here; framed ones have already reached the
			// port-wide listeners.
			if (command == null) {
				return;
			}
			command.lines.add(text);
			String trimmed = text.trim();
			ok = "OK".equals(trimmed); //$NON-NLS-1$
			boolean error = "ERROR".equals(trimmed) || trimmed.startsWith("+CME ERROR") || trimmed.startsWith("+CMS ERROR"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			if (!ok && !error) {
				return;
			}
			current = null;
			command.timer.cancel(false);
		}
		// The reply is every line of the command, the final OK included, joined with CRLF; an
		// error result gives null.
		finish(command, ok ? String.join("\r\n", command.lines) : null); //$NON-NLS-1$
		next();
	}

	/**
	 * Called outside the lock; a null listener is allowed, and one that throws is logged.
	 */
	private static void finish(Command command, String reply) {
		if (command.listener == null) {
			return;
		}
		try {
			if (reply != null) {
				command.listener.onATMessage(reply);
			} else {
				command.listener.onError();
			}
		} catch (RuntimeException e) {
			Activator.log(e);
		}
	}

	/**
	 * The link is gone: every waiting command gets onError.
	 */
	void failAll() {
		// Collected under the lock, told outside it, so a listener may queue a new command.
		List<Command> failed = new ArrayList<Command>();
		synchronized (this) {
			if (current != null) {
				current.timer.cancel(false);
				failed.add(current);
				current = null;
			}
			failed.addAll(queue);
			queue.clear();
		}
		for (Command command : failed) {
			finish(command, null);
		}
	}
}
