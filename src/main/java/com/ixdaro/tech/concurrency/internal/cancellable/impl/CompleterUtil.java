/*
 * Walks from given counted completers to their relatives and prints a text summary of them.
 * collectTasks follows children and parents of a MultiCancellableCountedCompleter, or only the
 * completer of any other task, and a shared collection stops it from revisiting a task. getSummary
 * numbers tasks by their list position and, for each first occurrence, lists the tasks it must
 * execute before, with pending counts.
 */
package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Utility class to describe tasks structures.
 *
 */
public class CompleterUtil {

	private CompleterUtil() {
	}

	/**
	 * The result follows HashSet iteration order, so it holds no duplicates and its order is not
	 * stable between runs.
	 */
	public static List<CountedCompleter<?>> collectTasks(Iterable<? extends CountedCompleter<?>> tasks) {
		final Set<CountedCompleter<?>> collectedTasks = new HashSet<>();
		collectTasks(tasks, collectedTasks);
		return new ArrayList<>(collectedTasks);
	}

	/**
	 * Recursively collects the given tasks along with their children and parents (or completers).
	 *
	 * @param tasks the tasks whose relatives are recursively traversed.
	 * @param collectedTasks collection receiving all the visited tasks, will contain {@code tasks} at the end.
	 */
	public static void collectTasks(
		Iterable<? extends CountedCompleter<?>> tasks,
		Collection<CountedCompleter<?>> collectedTasks) {
		for (CountedCompleter<?> task : tasks) {
			// add returns false for a task already collected, which ends recursion on cycles and
			// on relatives shared by several tasks.
			if (collectedTasks.add(task)) {
				if (task instanceof MultiCancellableCountedCompleter) {
					final MultiCancellableCountedCompleter<?> multiTask = (MultiCancellableCountedCompleter<?>) task;
					collectTasks(multiTask.getChildren(), collectedTasks);
					collectTasks(multiTask.getParents(), collectedTasks);
				} else if(task.getCompleter() != null) {
					collectTasks(Collections.singletonList(task.getCompleter()), collectedTasks);
				}
			}
		}
	}

	public static String getSummary(Collection<? extends CountedCompleter<?>> tasks) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		getSummary(tasks, out);
		try {
			return out.toString(StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// Only reached if the named charset is unsupported; the bytes are then decoded with
			// the platform default charset.
			return out.toString();
		}
	}

	public static void getSummary(Collection<? extends CountedCompleter<?>> tasks, OutputStream outStream) {
		int idx = 0;
		// Autoflush is on and the stream is never closed, so outStream stays open for its owner.
		final PrintStream out = new PrintStream(outStream, true);
		final List<CountedCompleter<?>> parents = new ArrayList<>();
		final List<CountedCompleter<?>> taskIndex = tasks instanceof List<?> ? (List<CountedCompleter<?>>) tasks
			: new ArrayList<>(tasks);
		for (CountedCompleter<?> task : taskIndex) {
			// indexOf returns the first equal element, so with [A, B, A] index 2 finds 0 and
			// prints "Task #2 is task 0".
			final int otherTaskIdx = taskIndex.indexOf(task);
			if (otherTaskIdx == idx) {
				firstVisitSummary(idx, task, out, parents, taskIndex);
			} else {
				out.print("Task #");
				out.print(idx);
				out.print(" is task ");
				out.println(otherTaskIdx);
			}
			idx++;
			// parents is a scratch buffer reused for every task and emptied here.
			parents.clear();
		}
	}

	private static void firstVisitSummary(
		int idx,
		CountedCompleter<?> task,
		PrintStream out,
		List<CountedCompleter<?>> parents,
		List<CountedCompleter<?>> taskIndex) {
		out.append("Task #").print(idx);
		if (task instanceof MultiCancellableCountedCompleter) {
			parents.addAll(((MultiCancellableCountedCompleter<?>) task).getParents());
		} else if(task.getCompleter() != null) {
			parents.add(task.getCompleter());
		}
		if (!parents.isEmpty()) {
			out.print(": execute before { ");
			for (CountedCompleter<?> parent : parents) {
				int childId = taskIndex.indexOf(parent);
				// A parent outside the summarized list is shown as class name, pending count and
				// identity hash.
				if (childId == -1) {
					out.print(parent.getClass().getSimpleName());
					out.print("-");
					out.print(parent.getPendingCount());
					out.print("-");
					out.print(System.identityHashCode(parent));
					out.print(" ");
				} else {
					out.append("#").print(childId);
					out.print(" ");
				}
			}
			out.print(" }");
		}
		out.print(" : ");
		out.print("pendingCount ");
		out.print(task.getPendingCount());
		out.print(" ");
		out.println(task);
	}

}
