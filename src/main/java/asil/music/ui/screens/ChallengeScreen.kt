/*
 * The Challenge tab, one ChallengePhase at a time: the topic grid, a quiz of server questions with
 * their audio clips, its result, and the words game. All progress is local state; the controller
 * gives the questions and the lock inputs. Back steps Result -> Quiz -> Topics and Words -> Topics
 * through NavigationState.challengeTabBack.
 */
package asil.music.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Abc
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.HistoryEdu
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import asil.music.ChallengeQuizStartedAction
import asil.music.NavigationState
import asil.music.ads.AdPlacementController
import asil.music.core.model.DetailType
import asil.music.core.model.QuestionEntity
import asil.music.core.model.localizedText
import asil.music.core.vm.AppController
import asil.music.player.QuestionClipPlayer
import asil.music.strings.Strings
import asil.music.ui.components.AppDialogActions
import asil.music.ui.components.AppDialogContainer
import asil.music.ui.components.AppDialogMessage
import asil.music.ui.components.AppDialogTitle

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

import kotlinx.coroutines.launch

/**
 * The Challenge screen is driven by one phase value: each composition shows only the branch for
 * the current phase, and the click handlers move between phases by assigning it. All state here is
 * held with remember, so it survives recomposition but starts over, at Topics with no questions,
 * whenever the screen leaves composition and comes back.
 */
@Composable
fun ChallengeScreen(
    controller: AppController,
    adPlacement: AdPlacementController,
    onOpenSubscription: () -> Unit
) {
    // This scope is tied to the screen's composition, so the quiz-start action launched from a
    // click is cancelled if the screen leaves composition before it finishes.
    val scope = rememberCoroutineScope()
    var phase by remember { mutableStateOf(ChallengePhase.Topics) }
    // Replaced as a whole on each quiz start; it stays empty until the first quiz topic is picked.
    var questions by remember { mutableStateOf(emptyList<QuestionEntity>()) }
    // A zero-based position in questions; the header adds one for display, and the Previous, Next
    // and See result buttons keep it within 0..lastIndex.
    var questionIndex by remember { mutableStateOf(0) }
    // Question id to the chosen answer's id; a question without an entry is unanswered.
    val chosenAnswers = remember { mutableStateMapOf<Long, Long>() }
    var showSubscriptionDialog by remember { mutableStateOf(false) }
    // clipPlaying and clipBuffering only mirror the player's callbacks; they choose the play
    // button's icon and whether a tap pauses or starts a clip.
    var clipPlaying by remember { mutableStateOf(false) }
    var clipBuffering by remember { mutableStateOf(false) }
    // Created once for the life of the screen, and its callbacks write straight into the two clip
    // state values above.
    val clipPlayer = remember {
        QuestionClipPlayer(onPlayingChange = { clipPlaying = it }, onBufferingChange = { clipBuffering = it })
    }
    // clipPlayer is remembered, so this key never changes and release runs only once, when the
    // screen leaves composition.
    DisposableEffect(clipPlayer) {
        onDispose { clipPlayer.release() }
    }
    // Keyed on phase: on each phase change the old effect's onDispose clears the handler before
    // the new one is installed, so the back handler always matches the phase on screen. It is
    // cleared again when the screen leaves composition.
    DisposableEffect(phase) {
        NavigationState.challengeTabBack = when (phase) {
            // On the topic grid this screen installs no back handler.
            ChallengePhase.Topics -> null
            // Going back from Result keeps chosenAnswers and questionIndex, so the quiz reopens on
            // the last question with every answer still marked.
            ChallengePhase.Result -> ({ phase = ChallengePhase.Quiz })
            // Both phases return to Topics, and the clip is stopped first so audio does not keep
            // playing once the quiz is gone.
            ChallengePhase.Words, ChallengePhase.Quiz -> ({
                clipPlayer.stop()
                phase = ChallengePhase.Topics
            })
        }
        onDispose { NavigationState.challengeTabBack = null }
    }

    // Difficulty 0 is open to everyone, like the first Rows category; the words game is the last.
    val topics = listOf(
        Triple(Strings.challengeTopicRadif, Icons.Filled.HistoryEdu, 0),
        Triple(Strings.challengeTopicNoteKnown, Icons.Filled.MusicNote, 1),
        Triple(Strings.challengeTopicListen, Icons.Filled.Headphones, 2),
        Triple(Strings.challengeTopicAmirzaei, Icons.Filled.Abc, 3)
    )
    // A topic is locked only when all three hold: isIUser, no active subscription, and difficulty
    // above 0. For example, with isIUser true and no subscription, difficulty 2 is locked while
    // difficulty 0 stays open.
    val isTopicLocked: (Int) -> Boolean = { difficulty ->
        controller.isIUser && !controller.subscriptionActive && difficulty > 0
    }
    // The lock check comes first, so a locked topic only opens the subscription dialog and never
    // starts a game. Difficulty 3 opens the words game, and 0 to 2 start a quiz.
    val onTopicClick: (Int) -> Unit = { difficulty ->
        when {
            isTopicLocked(difficulty) -> showSubscriptionDialog = true
            difficulty == 3 -> phase = ChallengePhase.Words
            else -> {
                // Difficulty 0 asks for isRadif, 1 for isNote, and 2 passes false for both.
                questions = controller.questionsForChallenge(isRadif = difficulty == 0, isNote = difficulty == 1)
                // The index and the answers are reset before the phase changes, so the first Quiz
                // composition starts at question one with nothing carried over from the last quiz.
                questionIndex = 0
                chosenAnswers.clear()
                phase = ChallengePhase.Quiz
                // Launched after the quiz state is set, so the screen switches to Quiz without
                // waiting for this action.
                scope.launch { ChallengeQuizStartedAction(adPlacement, controller)() }
            }
        }
    }

    // The dialog is drawn above whichever phase is showing. Dismissing it and its close button
    // both just clear the flag.
    if (showSubscriptionDialog) {
        AppDialogContainer(onDismiss = { showSubscriptionDialog = false }) {
            AppDialogTitle(Strings.buySubscription)
            AppDialogMessage(Strings.subscriptionRequiredMessage)
            AppDialogActions {
                OutlinedButton(onClick = { showSubscriptionDialog = false }, content = ComposableSingletonsChallengeScreen.subscriptionDialogCloseText)
                // The flag is cleared before onOpenSubscription runs, so the dialog is already
                // closed by the time the subscription screen opens.
                FilledTonalButton(
                    onClick = {
                        showSubscriptionDialog = false
                        onOpenSubscription()
                    },
                    content = ComposableSingletonsChallengeScreen.buySubscriptionText
                )
            }
        }
    }

    when (phase) {
        ChallengePhase.Topics -> {
            // Rebuilt on every composition from the current topics and the lock and click lambdas,
            // so a change in subscription state shows up on the next recomposition.
            val topicPickerItem = ChallengeTopicPickerItem(topics, isTopicLocked, onTopicClick)
            Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                Text(
                    text = Strings.musicChallenge,
                    modifier = Modifier.fillMaxWidth(),
                    style = MaterialTheme.typography.titleLarge,
                    textAlign = TextAlign.Center
                )
                Text(
                    text = Strings.challengeTip,
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                    textAlign = TextAlign.Center
                )
                // Two fixed columns, so the four topics form a two-by-two grid.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(2),
                    contentPadding = PaddingValues(vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Every topic takes one cell and all share a null content type, so the grid
                    // treats the items alike.
                    items(
                        count = topics.size,
                        span = ChallengeTopicPickerSpan(span = { _, _ -> GridItemSpan(1) }, items = topics),
                        contentType = ChallengeTopicPickerContentType(contentType = { null }, items = topics)
                    ) { index -> topicPickerItem(this, index) }
                }
            }
        }

        ChallengePhase.Quiz -> {
            // getOrNull makes an empty question list safe: question is null, only the bottom
            // spacer is listed, the header reads 1 / 0, and the See result button is shown because
            // lastIndex is -1.
            val question = questions.getOrNull(questionIndex)
            Column(modifier = Modifier.fillMaxSize()) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // This does the same as the back handler installed for Quiz: it stops the
                    // clip, then returns to Topics.
                    IconButton(
                        onClick = {
                            clipPlayer.stop()
                            phase = ChallengePhase.Topics
                        },
                        content = ComposableSingletonsChallengeScreen.quizBackIcon
                    )
                    Text(text = "${questionIndex + 1} / ${questions.size}", style = MaterialTheme.typography.titleMedium)
                }
                // weight(1f) gives the list all the height left over, which keeps the navigation
                // row pinned to the bottom.
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(horizontal = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (question != null) {
                        item {
                            Text(text = question.localizedText(Strings.language), style = MaterialTheme.typography.titleMedium)
                        }
                        // The clip button is offered only for questions whose detailType is AUDIO.
                        if (question.detailType == DetailType.AUDIO) {
                            item {
                                // While a clip is playing, a tap toggles pause. Otherwise it
                                // starts the URL that controller.mediaUrl builds from the
                                // question's fileUrl.
                                OutlinedButton(onClick = {
                                    if (clipPlaying) clipPlayer.togglePause() else clipPlayer.playUrl(controller.mediaUrl(question.fileUrl))
                                }) {
                                    // Buffering is checked first, so the hourglass shows while
                                    // loading even if playing is also true.
                                    Icon(
                                        imageVector = when {
                                            clipBuffering -> Icons.Filled.HourglassEmpty
                                            clipPlaying -> Icons.Filled.Pause
                                            else -> Icons.Filled.PlayArrow
                                        },
                                        contentDescription = null
                                    )
                                    Text(text = Strings.aboutSound)
                                }
                            }
                        }
                        items(count = question.answers.size) { index ->
                            val answer = question.answers[index]
                            // The map holds one answer id per question, so only one card can be
                            // highlighted at a time; tapping another card replaces the choice, and
                            // there is no way to clear it.
                            val chosen = chosenAnswers[question.id] == answer.id
                            Card(
                                onClick = { chosenAnswers[question.id] = answer.id },
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                    containerColor = if (chosen) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    }
                                )
                            ) {
                                Text(text = answer.localizedText(Strings.language), modifier = Modifier.padding(16.dp))
                            }
                        }
                    }
                    // Always the last item, whether or not there is a question.
                    item(content = ComposableSingletonsChallengeScreen.quizBottomSpacer)
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Disabled at index 0, so the index never goes below zero. The clip is stopped
                    // so one question's audio does not carry over to another.
                    OutlinedButton(
                        onClick = {
                            clipPlayer.stop()
                            questionIndex--
                        },
                        enabled = questionIndex > 0,
                        content = ComposableSingletonsChallengeScreen.previousText
                    )
                    // With five questions lastIndex is 4: indexes 0 through 3 show Next, and index
                    // 4 shows See result, so Next can never move past the end.
                    if (questionIndex < questions.lastIndex) {
                        Button(
                            onClick = {
                                clipPlayer.stop()
                                questionIndex++
                            },
                            content = ComposableSingletonsChallengeScreen.nextText
                        )
                    } else {
                        Button(
                            onClick = {
                                clipPlayer.stop()
                                phase = ChallengePhase.Result
                            },
                            content = ComposableSingletonsChallengeScreen.seeResultText
                        )
                    }
                }
            }
        }

        ChallengePhase.Result -> {
            // Counts the questions that have any chosen answer, right or wrong.
            val answered = questions.count { chosenAnswers[it.id] != null }
            // The server names the right answer by its Persian text.
            val correct = questions.count { question ->
                question.answers.firstOrNull { it.id == chosenAnswers[question.id] }?.textFa == question.correct
            }
            Column(
                modifier = Modifier.fillMaxSize().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = Strings.challengeResult, style = MaterialTheme.typography.titleLarge)
                Text(text = Strings.questionTotal(questions.size))
                Text(text = Strings.correctCount(correct))
                // Incorrect is derived, not counted: with 10 questions, 7 answered and 5 correct,
                // this shows 2 incorrect, and the line below shows 3 unanswered.
                Text(text = Strings.incorrectCount(answered - correct))
                Text(text = Strings.noneAnswer(questions.size - answered))
                // Play again returns to Topics without clearing anything; the answers are cleared
                // only when the next quiz topic is picked.
                Button(onClick = { phase = ChallengePhase.Topics }, content = ComposableSingletonsChallengeScreen.playAgainText)
                OutlinedButton(onClick = { phase = ChallengePhase.Quiz }, content = ComposableSingletonsChallengeScreen.backText)
            }
        }

        // The words game keeps its own level state and reports only when the user goes back.
        ChallengePhase.Words -> ChallengeWordsGame(onBack = { phase = ChallengePhase.Topics })
    }
}

/**
 * The words game over Strings.challengeWordsPool: the letters of each word sit on a circle, and a
 * drag across them in order spells a guess that ChallengeWordsDragHandler checks on release.
 */
@Composable
private fun ChallengeWordsGame(onBack: () -> Unit) {
    // Rebuilt when the language changes, so both the words and their localized hints follow it.
    // level is not keyed, so its number stays the same across a language change.
    val words = remember(Strings.language) {
        Strings.challengeWordsPool.map { ChallengeWordEntry(word = it, hint = Strings.wordsNeedChars(it.length)) }
    }
    // A zero-based index into words. Once it reaches words.size, entry becomes null and the
    // completion view is shown.
    var level by remember { mutableStateOf(0) }
    val entry = words.getOrNull(level)
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = ComposableSingletonsChallengeScreen.wordsBackIcon)
            // minOf caps the shown level. With 5 words, the finished state has level 5 and reads 5
            // / 5, not 6 / 5.
            Text(text = Strings.wordsLevel(minOf(level + 1, words.size), words.size), style = MaterialTheme.typography.titleMedium)
        }
        if (entry == null) {
            Text(text = Strings.wordsCompleteTitle, style = MaterialTheme.typography.titleLarge)
            Button(onClick = { level = 0 }, content = ComposableSingletonsChallengeScreen.playAgainText)
            OutlinedButton(onClick = onBack, content = ComposableSingletonsChallengeScreen.wordsCloseText)
        } else {
            // Each solved word moves level on by one, and after the last one entry becomes null.
            ChallengeWordsLevel(entry = entry, onNext = { level++ })
        }
    }
}

/**
 * One word of the game: its hint, the guess so far, the letter circle and, once solved, the way
 * on to the next word.
 */
@Composable
private fun ChallengeWordsLevel(entry: ChallengeWordEntry, onNext: () -> Unit) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Unlike the state below, this list is remembered without entry as a key, so the same list
        // object is kept when the word changes.
        val selectedIndices = remember { mutableStateListOf<Int>() }
        // Keyed on entry, so a new word starts unsolved and with no feedback.
        val solvedCurrent = remember(entry) { mutableStateOf(false) }
        val feedback = remember(entry) { mutableStateOf<String?>(null) }
        // Shuffled once per word, so recompositions keep the same letter order while the word is
        // on screen.
        val letters = remember(entry) { entry.word.toList().shuffled() }
        // Fractions of the canvas: the letters stand evenly on a circle, the first at the top.
        val nodePositions = remember(letters) {
            // With 4 letters and radius 0.38: i=0 gives angle -π/2 and the point (0.5, 0.12) at
            // the top, and i=1 gives angle 0 and the point (0.88, 0.5) on the right.
            letters.indices.map { i ->
                val angle = 2 * PI * i / letters.size - PI / 2
                (0.5f + 0.38f * cos(angle).toFloat()) to (0.5f + 0.38f * sin(angle).toFloat())
            }
        }
        // The handler shares the very state objects above, so what it writes to the selection,
        // solved flag and feedback shows up here. It is rebuilt when the word or the letter order
        // changes.
        val dragHandler = remember(entry, letters) {
            ChallengeWordsDragHandler(selectedIndices, nodePositions, solvedCurrent, feedback, letters, entry.word)
        }
        Text(text = entry.hint)
        Text(text = buildWordGuess(selectedIndices, letters), style = MaterialTheme.typography.headlineSmall)
        // pointerInput is keyed on dragHandler, so gesture handling restarts with the new handler
        // whenever a new word replaces it.
        BoxWithConstraints(
            modifier = Modifier
                .size(280.dp)
                .pointerInput(dragHandler) { with(dragHandler) { invoke() } }
        ) {
            letters.forEachIndexed { index, letter ->
                val (fx, fy) = nodePositions[index]
                Box(
                    modifier = Modifier
                        .offset(x = maxWidth * fx - 24.dp, y = maxHeight * fy - 24.dp)
                        .size(48.dp)
                        .background(
                            if (index in selectedIndices) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                            CircleShape
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = letter.toString(), style = MaterialTheme.typography.titleMedium)
                }
            }
        }
        // Feedback appears only while the handler has set a message.
        feedback.value?.let { Text(text = it, color = MaterialTheme.colorScheme.error) }
        // The Next button appears only after the handler marks the word solved, so a level cannot
        // be skipped.
        if (solvedCurrent.value) {
            Text(text = Strings.wordsCorrect, color = MaterialTheme.colorScheme.primary)
            Button(onClick = onNext) { Text(text = Strings.wordsNext) }
        }
    }
}

/**
 * The inside of one topic card: its icon, or a lock while the topic is locked, over its title.
 */
@Composable
internal fun ColumnScope.challengeTopicPickerCard(locked: Boolean, icon: ImageVector, accent: Color, title: String) {
    Column(
        modifier = Modifier.fillMaxSize().padding(8.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A locked topic shows a lock in place of its own icon, still tinted with the accent
        // color.
        Icon(imageVector = if (locked) Icons.Filled.Lock else icon, contentDescription = null, tint = accent)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
    }
}

/**
 * The index of the first letter node within [threshold] of [offset], or null when the touch is on
 * none of them.
 */
internal fun findWordNodeIndex(offset: Offset, nodes: List<Offset>, threshold: Float): Int? =
    nodes.indexOfFirst { (it - offset).getDistance() <= threshold }.takeIf { it >= 0 }

/**
 * The letters of the selected nodes, in the order they were dragged across.
 */
internal fun buildWordGuess(selectedIndices: List<Int>, letters: List<Char>): String =
    selectedIndices.map { letters[it] }.joinToString("")
