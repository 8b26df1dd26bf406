package lannotro.tagmanager.sdk.util.concurrent;

import java.util.ArrayDeque;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * <p>
 * Utility that simplifies usage of asynchronous task in your app. To do something, create a new instance and override the
 * {@link #doWork()} method. To run the task, simply call the {@link #run()} method and sit back and relax.
 * </p>
 * <p>
 * You might be wondering what the difference is with {@link java.lang.Runnable}. There really isn't much difference between the two
 * but the {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask} adds new features to {@link java.lang.Runnable} like:
 * <ul>
 * <li>Status of the task.</li>
 * <li>Ability to change {@link java.util.concurrent.Executor} used by {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask}.
 * </ul>
 * </p>
 */
public abstract class BackgroundTask {

    /**
     * <p>
     * Possible statuses of a {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask}
     * </p>
     */
    public static enum Status {

        /**
         * {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask#run()} has not been called.
         */
        PENDING,
        /**
         * {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask#run()} has been called but the work is not finished yet.
         */
        RUNNING,
        /**
         * Work is finished.
         */
        FINISHED,
    }

    /**
     * Pool sizes follow the CPU count: with 4 CPUs the pool keeps 5 core threads and grows to 9.
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = (CPU_COUNT * 2) + 1;
    /**
     * In seconds, as passed to the executor below. Threads above the core size exit after idling
     * this long.
     */
    private static final int KEEP_ALIVE = 1;
    /**
     * Volatile because the worker thread writes FINISHED and the caller reads it.
     */
    private volatile Status status = Status.PENDING;
    private final Runnable worker = new Runnable() {
        public void run() {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            doWork();
            // Reached only if doWork() returns normally. If it throws, the status stays RUNNING.
            status = Status.FINISHED;
        }
    };

    private static final ThreadFactory THREAD_FACTORY = new ThreadFactory() {
        private final AtomicInteger counter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "BackgroundTask #" + counter.getAndIncrement());
        }
    };

    /**
     * Capacity 128. The pool adds threads beyond the core size only once this queue is full. When
     * the queue is full and the pool is at its maximum, execute() throws
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> POOL_WORKER_QUEUE = new LinkedBlockingQueue<Runnable>(128);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute stuff in parallel.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE,
            MAX_POOL_SIZE, KEEP_ALIVE, TimeUnit.SECONDS, POOL_WORKER_QUEUE, THREAD_FACTORY);

    /**
     * An {@link java.util.concurrent.Executor} that executes task one at a time in serial order.
     */
    public static final Executor SERIAL_EXECUTOR = new SerialExecutor();

    /**
     * Volatile so a change made by setDefaultExecutor() is seen by tasks started on other threads.
     */
    private static volatile Executor defaultExecutor = SERIAL_EXECUTOR;

    /**
     * Runs one task at a time in submission order, but each task runs on THREAD_POOL_EXECUTOR
     * rather than on a thread of its own.
     */
    private static class SerialExecutor implements Executor {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
        private Runnable activeTask;

        public synchronized void execute(final Runnable r) {
            tasks.offer(new Runnable() {
                public void run() {
                    try {
                        // The finally starts the next task even when this one throws, so the queue
                        // keeps moving.
                        r.run();
                    } finally {
                        scheduleNext();
                    }
                }
            });
            // Only start a task when none is active. Otherwise the running task's finally picks up
            // the next one.
            if (activeTask == null) {
                scheduleNext();
            }
        }

        /**
         * Synchronized with execute() so activeTask and the queue change together. activeTask
         * becomes null when the queue drains, which lets the next execute() restart the chain.
         */
        protected synchronized void scheduleNext() {
            if ((activeTask = tasks.poll()) != null) {
                THREAD_POOL_EXECUTOR.execute(activeTask);
            }
        }
    }

    /**
     * <p>
     * Method to execute when the {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask#run()} is called. Note that any
     * long-running operation should be done here.
     * </p>
     */
    protected abstract void doWork();

    /**
     * <p>
     * Changes the default {@link java.util.concurrent.Executor} used globally by every instance of
     * {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask}.
     * </p>
     * 
     * @param exec
     *            Default {@link java.util.concurrent.Executor}.
     */
    public static void setDefaultExecutor(Executor exec) {
        defaultExecutor = exec;
    }

    /**
     * <p>
     * Runs this task in an {@link java.util.concurrent.Executor} determined by the
     * {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask#setDefaultExecutor(java.util.concurrent.Executor)}. If none is
     * provided, then the default is to use the {@link lannotro.tagmanager.sdk.util.concurrent.BackgroundTask#SERIAL_EXECUTOR}.
     * </p>
     * 
     * @return
     */
    public BackgroundTask run() {
        return this.runOnExecutor(defaultExecutor);
    }

    /**
     * <p>
     * Runs this task in a specific {@link java.util.concurrent.Executor}.
     * </p>
     * 
     * @param executor
     * @return
     */
    public BackgroundTask runOnExecutor(Executor executor) {
        // A task instance runs at most once. Any second call throws, whether the first run is
        // still going or has ended.
        if (status != Status.PENDING) {
            switch (status) {
                case RUNNING:
                    throw new IllegalStateException("Cannot run task, already running");
                case FINISHED:
                    throw new IllegalStateException("Cannot run task: already finished");
            }
        }
        // Set before execute() so that a worker which finishes at once cannot have its FINISHED
        // overwritten by RUNNING.
        status = Status.RUNNING;
        executor.execute(worker);
        return this;
    }
}
