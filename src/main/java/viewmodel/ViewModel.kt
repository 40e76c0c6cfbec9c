/*
 * Base for view models, which do their setup in onCreate.
 */
package viewmodel

abstract class ViewModel {
    abstract fun onCreate()
}
