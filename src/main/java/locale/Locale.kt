package locale

// The texts are written in English, the only locale the app has.
fun translate(text: String): String = text
