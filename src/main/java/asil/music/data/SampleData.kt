package asil.music.data

/**
 * Test song lyrics with start timestamps.
 */
private val testSongLyrics = listOf(
    LyricsLine(0L, "در دل شب، سکوت و آوای باران"),
    LyricsLine(8000L, "یاد تو را می‌خوانم، مثل یک ترانه"),
    LyricsLine(16000L, "در این فاصله، تنها با خیال تو"),
    LyricsLine(24000L, "دلم گرفته، بی تو شب طولانی است"),
    LyricsLine(32000L, "باز باران می‌آید، باز یاد تو"),
    LyricsLine(40000L, "چشم‌های تو، روشنی این شب‌ها"),
    LyricsLine(48000L, "بیا که تا سحر، بمان با من"),
    LyricsLine(56000L, "در دل شب، سکوت و آوای باران"),
    LyricsLine(64000L, "یاد تو را می‌خوانم، تا صبح بیدار")
)

/**
 * Sample categories for the category list.
 */
val sampleCategories = listOf(
    Category("1", "Classical", "کلاسیک"),
    Category("2", "Folk", "محلی"),
    Category("3", "Traditional", "سنتی")
)

/**
 * Test song using a public test MP3 and the timed lyrics above.
 */
val testSong = Song(
    id = "test_1",
    title = "آوای باران",
    streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-1.mp3",
    lyrics = testSongLyrics.joinToString("\n") { it.text },
    categoryId = "1",
    lyricsLines = testSongLyrics
)

/**
 * Sample songs for the given category: the test song plus one plain-lyrics song.
 */
fun sampleSongsForCategory(categoryId: String): List<Song> = listOf(
    testSong,
    Song(
        id = "${categoryId}_2",
        title = "Sample Song 2",
        streamUrl = "https://www.soundhelix.com/examples/mp3/SoundHelix-Song-2.mp3",
        lyrics = "Verse 1\nChorus\nVerse 2\nChorus",
        categoryId = categoryId
    )
)
