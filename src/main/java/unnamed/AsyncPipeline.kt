package unnamed

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.ForkJoinPool
import java.util.function.Supplier

object SharedExecutors {
    @JvmField val commonPool: ForkJoinPool = ForkJoinPool.commonPool()
}

/** Runs tasks as CompletableFuture does: on the common pool when it has more than one thread, else a thread each. */
object AsyncPipeline {
    @JvmField val useCommonPool = ForkJoinPool.getCommonPoolParallelism() > 1
    @JvmField val asyncPool: Executor = if (useCommonPool) SharedExecutors.commonPool else Executor { Thread(it).start() }

    @JvmStatic
    fun <T> supplyAsync(executor: Executor, supplier: Supplier<T>): CompletableFuture<T> =
        CompletableFuture.supplyAsync(supplier, executor)
}
