package unnamed

import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool

/** Where CompletableFuture runs async work: the common pool when it has more than one thread, else a thread each. */
object AsyncPipeline {
    @JvmField val useCommonPool = ForkJoinPool.getCommonPoolParallelism() > 1
    /**
     * With a parallelism of 1 or less, each task gets a new thread rather than queueing on a
     * single pool thread.
     */
    @JvmField val asyncPool: Executor = if (useCommonPool) ForkJoinPool.commonPool() else Executor { Thread(it).start() }
}
