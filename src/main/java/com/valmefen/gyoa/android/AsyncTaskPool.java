/*
 * Keeps a process-wide registry of AsyncTasks keyed by each task's hashCode and capped at 100
 * entries. Callers register a task with addTask before executing it. They remove it with
 * finishTask on completion or cancelTask on cancellation, and both return false for an
 * unregistered task.
 */
package com.valmefen.gyoa.android;

import android.os.AsyncTask;

import java.util.HashMap;

public class AsyncTaskPool {
	private static HashMap<Integer, AsyncTask> taskMap = new HashMap<Integer, AsyncTask>();
	// 最大数量
	private final static int max = 100;
	
	/**
	 * 添加
	 * 
	 * @param task
	 * @return task，失败时返回 null
	 */
	public static AsyncTask addTask(AsyncTask task) {
		if (taskMap.containsKey(task.hashCode())) {
			Utility.println("add task faild,<" + task + "> had exist.");
			return null;
		}

		// At 100 entries the task is refused and null is returned, so callers must check the
		// result before executing.
		if (taskMap.size() >= max) {
			String message = "add task faild, task pool is full(max=" + max
					+ ")";
			Utility.println(message);
			return null;
		}

		taskMap.put(task.hashCode(), task);
		Utility.println("add task <" + task + "> success, current pool size="
				+ getCount());
		return task;
	}

	/**
	 * 获取池内数量
	 * 
	 * @return
	 */
	public static int getCount() {
		return taskMap.size();
	}

	public static boolean cancelTask(AsyncTask task) {
		boolean ret = true;
		// When this is called from a task's onCancelled, isCancelled is already true, so only the
		// map entry is removed.
		if (taskMap.containsKey(task.hashCode())) {
			if (task.isCancelled() == false) {
				task.cancel(true);
				Utility.println("Canceled AsyncTask <" + task + ">");
			}

			taskMap.remove(task.hashCode());
		} else
			ret = false;

		return ret;
	}

	public static boolean finishTask(AsyncTask task) {
		boolean ret = true;
		if (taskMap.containsKey(task.hashCode())) {
			Utility.println("AsyncTask <" + task + "> finish.");
			taskMap.remove(task.hashCode());

		} else
			ret = false;

		return ret;
	}

	public static void clearAll() {
		taskMap.clear();
	}
}
