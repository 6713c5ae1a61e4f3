package com.ellevik.ybnetworkutil.http

// Initializer for the companion's lazily created HttpManager instance
internal object HttpManagerFactory : () -> HttpManager {
    /**
     * Each call builds a new HttpManager, so caching is the caller's job.
     */
    override fun invoke(): HttpManager = HttpManager()
}
