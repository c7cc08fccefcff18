package ovh.devcraft.desktop.log

// Example: logs a line at each level into the folder given as the first argument.
fun main(args: Array<String>) {
    Log.init(args[0])
    Log.i("Application started")
    Log.d("A debug detail")
    Log.w("Something looks odd")
    Log.e("Something failed", IllegalStateException("example"))
    // close() runs last, so the file ends with "Logger closed." before exit.
    Log.close()
}
