/*
 * Builds one T lazily from the first getInstance argument by double-checked locking; later calls
 * return that instance and ignore their argument.
 */
package uk.co.dorvifen.fabricmobile.devapp

/**
 * A singleton holder helper class that can contain any class
 */
open class SingletonHolder<out T : Any, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        val i = instance
        if (i != null) {
            return i
        }

        return synchronized(this) {
            val i2 = instance
            if (i2 != null) {
                i2
            } else {
                val created = creator!!(arg)
                instance = created
                // Dropping the creator releases whatever the lambda captured, since instance is
                // now set.
                creator = null
                created
            }
        }
    }
}
