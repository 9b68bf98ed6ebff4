/*
 * Builds a settings screen whose rows read from SettingsModel, Disks, GamesFolders and Native, and
 * write the user's choices back through their setters and methods. A counter named tick is bumped
 * by the model's onChange hook and by every disk, folder or import action; keying the whole list
 * on it makes the list recompose from current values. A coroutine polls the MIDI status and the
 * controller names every 500 ms. Three system document launchers share importTarget, which each
 * button sets just before launching, so the result callback knows whether a pick is a disk, a ROM
 * import or a games folder. Imports run on a worker thread and post their messages back to the
 * main looper.
 */
package tokyo.studio_r.pi68k

import android.content.Context
import android.os.Handler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.io.File
import kotlin.concurrent.thread
import kotlinx.coroutines.delay

/**
 * Shown at the bottom of the screen when disks.insert or disks.swap returns false.
 */
private const val UNUSABLE = "The file cannot be read, or its path is longer than 299 bytes."

// Settings screen: system, disks, games folders, MIDI, controllers and ROMs.
@Composable
fun SettingsScreen(
    context: Context,
    model: SettingsModel,
    disks: Disks,
    games: GamesFolders,
    controllers: () -> List<String>,
    onDone: () -> Unit
) {
    // Only its changes matter. The value is used as the key that rebuilds the list below.
    val tick = remember { mutableIntStateOf(0) }
    // Reassigned on every recomposition, so the model always calls back into the current screen's
    // counter and replaces any earlier hook.
    model.onChange = { tick.intValue++ }

    // These start from a direct read, so the first frame has data before the polling loop runs.
    var midiStatus by remember { mutableStateOf(model.midiStatus()) }
    var padNames by remember { mutableStateOf(controllers()) }
    // With Unit as the key, the loop starts once and is cancelled when the screen leaves
    // composition. The delay is where that cancellation takes effect.
    LaunchedEffect(Unit) {
        while (true) {
            midiStatus = model.midiStatus()
            padNames = controllers()
            delay(500)
        }
    }
    // Messages listed at the end of the screen. Each result replaces the whole list rather than
    // adding to it.
    val massImports = remember { mutableStateOf<List<String>>(emptyList()) }
    // Null until a button chooses what the next picker result is for.
    val importTarget = remember { mutableStateOf<Pick?>(null) }
    // Copies off the main thread, then shows the result and refreshes the screen.
    fun importing(work: () -> List<String>) {
        // This placeholder stays until the work posts its own list.
        massImports.value = listOf("IMPORTING…")
        thread {
            val result = try {
                work()
            } catch (e: Exception) {
                // A thrown exception becomes a single message line, so the screen still leaves the
                // IMPORTING state.
                listOf("cannot import: ${e.message}")
            }
            // The state writes and model call are posted to the main thread. resolveFileChoices
            // runs after the copy, so it sees the newly imported files.
            Handler(context.mainLooper).post {
                massImports.value = result
                model.resolveFileChoices()
                tick.intValue++
            }
        }
    }
    // A cancelled pick gives a null uri. A result that arrives while importTarget is not a Disk
    // gives a null slot. Either way nothing changes.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val slot = (importTarget.value as? Pick.Disk)?.slot
        if (uri != null && slot != null) {
            if (!disks.insert(slot, uri)) massImports.value = listOf(UNUSABLE)
            tick.intValue++
        }
    }
    // Imports what the user picked into the folder of the chosen ROM set.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val target = importTarget.value
        // An empty list means the user picked nothing or cancelled.
        if (uris.isEmpty()) return@rememberLauncherForActivityResult
        when (target) {
            is Pick.System -> importing { RomImport.importSystem(context, uris) }
            is Pick.Synth -> importing { RomImport.importFiles(context, uris, target.subdir) }
            else -> {}
        }
    }
    // Used both to import a ROM folder (Synth target) and to register a games folder (Games
    // target). Any other target ignores the result.
    val folderPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        when (val target = importTarget.value) {
            is Pick.Synth -> importing { RomImport.importFiles(context, listOf(uri), target.subdir) }
            Pick.Games -> {
                games.add(uri)
                tick.intValue++
            }
            else -> {}
        }
    }
    MaterialTheme(colorScheme = darkColorScheme()) {
        // The background is a fixed dark grey, and the theme is always dark.
        Surface(Modifier.fillMaxSize(), color = Color(0xFF1C1C1E), contentColor = Color.White) {
            // A new tick rebuilds the whole list, so it reads the model afresh.
            key(tick.intValue) {
                // The scroll state and the remembered flags below sit inside the key block, so
                // they start fresh after each tick.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("Settings", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
                        TextButton(onDone) { Text("DONE") }
                    }
                    Header("SYSTEM")
                    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                        TextButton({ Native.reset() }) { Text("RESET") }
                        TextButton({ Native.nmi() }) { Text("NMI") }
                    }
                    // The value -1 means STD; 0 to 6 select a SCSI ID.
                    Choice("BOOT", model.boot, listOf(-1 to "STD") + (0..6).map { it to "SCSI$it" }) { model.boot = it }
                    // The value 0 is the NO WAIT entry. Any other value must be in cpuChoices, or
                    // the button shows a dash.
                    Choice("CPU", model.cpu, SettingsModel.cpuChoices.map { it to "${it}MHZ" } + (0 to "NO WAIT")) { model.cpu = it }
                    // 0 takes the size from SRAM; 1 to 12 are megabytes.
                    Choice("RAM", model.ram, listOf(0 to "FROM SRAM") + (1..12).map { it to "${it}MB" }) { model.ram = it }
                    Toggle("FD FAST", model.fdFast) { model.fdFast = it }
                    // The list order sets the menu order, so the values appear as 0, 2, 1 with
                    // REAL last.
                    Choice(
                        "FD SPEED", model.fdWait,
                        listOf(0 to "FAST", 2 to "NO WAIT", 1 to "REAL"),
                    ) { model.fdWait = it }
                    // The boolean is mapped to 1 or 0 so the generic Choice row can show it.
                    Choice("KEYBOARD", if (model.jis) 1 else 0, listOf(1 to "JIS", 0 to "US")) {
                        model.jis = it == 1
                    }
                    Header("DISKS")
                    for (slot in Slot.all) {
                        // An empty label means the slot is empty. It also disables the remove
                        // button below.
                        val name = disks.label(slot)
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(slot.title, Modifier.width(64.dp))
                            // A missing disk shows in red.
                            Text(
                                name.ifEmpty { "—" },
                                Modifier.weight(1f),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                                color = if (name.startsWith("missing:")) Color(0xFFFF6B6B) else Color.Unspecified,
                            )
                            // Only floppy slots offer the m3u disk list. Other kinds always get
                            // the plain INSERT button.
                            val m3u = if (slot.kind == Slot.Kind.FD) disks.m3u else emptyList()
                            // No m3u: the picker directly
                            if (m3u.isEmpty()) {
                                TextButton({
                                    importTarget.value = Pick.Disk(slot)
                                    picker.launch(arrayOf("*/*"))
                                }) { Text("INSERT…") }
                            } else {
                                // An m3u: one of its disks, or another file
                                var open by remember { mutableStateOf(false) }
                                Box(contentAlignment = Alignment.TopStart) {
                                    TextButton({ open = true }) { Text("DISK…") }
                                    DropdownMenu(open, { open = false }) {
                                        // Each entry is a title and uri pair, numbered from 1 for
                                        // display.
                                        m3u.forEachIndexed { i, (title, uri) ->
                                            DropdownMenuItem(
                                                text = { Text("DISK ${i + 1}: $title") },
                                                onClick = {
                                                    open = false
                                                    if (!disks.swap(slot, uri)) {
                                                        // A failed swap reports the same message as a failed
                                                        // insert.
                                                        massImports.value = listOf(UNUSABLE)
                                                    }
                                                    tick.intValue++
                                                },
                                            )
                                        }
                                        DropdownMenuItem(
                                            text = { Text("ANOTHER FILE…") },
                                            onClick = {
                                                open = false
                                                importTarget.value = Pick.Disk(slot)
                                                picker.launch(arrayOf("*/*"))
                                            },
                                        )
                                    }
                                }
                            }
                            // The button's title comes from the slot, so each kind can word its
                            // remove action differently.
                            TextButton({
                                disks.remove(slot)
                                tick.intValue++
                            }, enabled = name.isNotEmpty()) { Text(slot.removeTitle) }
                        }
                    }
                    // At most one warning shows, in this order: slots that cannot be written, then
                    // a SCSI disk without scsiexrom.dat, then a SCSI disk while BOOT is STD.
                    val lost = Slot.all.filter { disks.readOnly(it) }
                    if (lost.isNotEmpty()) {
                        Text(
                            "${lost.joinToString { it.title }}: this storage cannot be written in place, so writes will not be kept.",
                            Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFFFA500),
                        )
                    } else if (Slot.all.any {
                            // This checks the file on disk on every rebuild, so the warning clears
                            // on the next tick after the ROM is imported.
                            it.kind == Slot.Kind.SCSI && disks.label(it).isNotEmpty() && !File(context.filesDir, "scsiexrom.dat").exists()
                        }
                    ) {
                        Text(
                            "SCSI disks need the SCSI board ROM (scsiexrom.dat). Add it with IPL/CG/SCSI ROM…, then close and reopen the app.",
                            Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFFFA500),
                        )
                    } else if (Slot.all.any {
                            it.kind == Slot.Kind.SCSI && disks.label(it).isNotEmpty()
                        } && model.boot == -1
                    ) {
                        Text(
                            "To start from a SCSI disk, set BOOT to its SCSI number (STD does not try SCSI).",
                            Modifier.padding(vertical = 4.dp),
                            color = Color(0xFFFFA500),
                        )
                    }
                    Header("GAMES FOLDERS")
                    // This hint text is fixed and appears even when no folder has been added.
                    Text("Folders where your games are, so an .m3u opened from a launcher can read its disks", color = Color.Gray)
                    // The folder list is read again on every rebuild, so each add or remove bumps
                    // tick to refresh it.
                    for (tree in games.list()) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(games.name(tree), Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            TextButton({
                                games.remove(tree)
                                tick.intValue++
                            }) { Text("REMOVE") }
                        }
                    }
                    TextButton({
                        importTarget.value = Pick.Games
                        // Passing null opens the system folder picker without a starting location.
                        folderPicker.launch(null)
                    }) { Text("ADD FOLDER…") }
                    Header("MIDI")
                    // The model supplies the choices, so the valid MIDI values come from it.
                    Choice("MIDI", model.midi, model.midiChoices()) { model.midi = it }
                    if (midiStatus.isNotEmpty()) {
                        // A status containing "READY · " shows in green; any other non-empty
                        // status shows in orange.
                        Text(midiStatus, color = if (midiStatus.contains("READY · ")) Color(0xFF34C759) else Color(0xFFFFA500))
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("MIDI VOL ${model.midiVolume}DB", Modifier.weight(1f))
                        // Each tap changes the model value by exactly one decibel step.
                        TextButton({ model.midiVolume -= 1 }) { Text("-") }
                        TextButton({ model.midiVolume += 1 }) { Text("+") }
                    }
                    Choice(
                        "SC55 WAVE",
                        model.sc55Waves,
                        listOf(-1 to "ROM") + (0 until Native.soundfontCount()).map {
                            it to Native.soundfontName(it)
                        }
                    ) { model.sc55Waves = it }
                    // The card row only appears where the machine has a card slot.
                    if (Native.cm64CardSlot() != 0) {
                        Choice(
                            "CM64 CARD",
                            model.cm64Card,
                            listOf(-1 to "NONE") + (0 until Native.cm64CardCount()).map {
                                it to Native.cm64CardName(it)
                            }
                        ) { model.cm64Card = it }
                    }
                    Header("CONTROLLERS")
                    // The names come from the 500 ms poll, so a newly paired controller appears
                    // without leaving the screen.
                    if (padNames.isEmpty())
                        Text("NONE — pair a game controller in Bluetooth settings", color = Color.Gray)
                    for (name in padNames) Text(name)

                    // 0 sends pad input as joystick and 1 as keys.
                    Choice("MODE", model.padMode, listOf(0 to "JOYSTICK", 1 to "KEYBOARD")) { model.padMode = it }

                    Text("SELECT+START switches the mode while playing", color = Color.Gray)

                    // Held inside the keyed block, so the mapping list folds shut again after each
                    // tick.
                    var mapping by remember { mutableStateOf(false) }
                    TextButton({ mapping = !mapping }) {
                        Text(if (mapping) "MAPPING ▲" else "MAPPING…")
                    }
                    if (mapping) {
                        // Each row passes -1 as its value, so its button shows the input's current
                        // target label from the -1 entry. Picking that entry does nothing, and
                        // picking an index of 0 or more calls model.choose.
                        for (input in 0 until Native.PIN_COUNT) {
                            Choice(Native.padInputName(input), -1,
                                listOf(-1 to Native.padTargetLabel(input)) +
                                    (0 until Native.padChoiceCount(input)).map { it to Native.padChoiceLabel(input, it) }
                            ) { if (it >= 0) model.choose(input, it) }
                        }
                        TextButton({ model.resetMapping() }) { Text("RESET MAPPING") }
                    }

                    Header("ROMS")
                    // The System target sends the chosen files to RomImport.importSystem instead
                    // of into a subfolder.
                    TextButton({
                        importTarget.value = Pick.System
                        importer.launch(arrayOf("*/*"))
                    }) { Text("IMPORT SYSTEM ROMS…") }

                    // Covers indexes 1 to 4 of romFolders and romNames.
                    for (i in 1 until 5) {
                        val subdir = SettingsModel.romFolders[i]
                        // Hidden entries starting with a dot are not counted. A folder that does
                        // not exist yet makes list() return null, which counts as 0.
                        val files = File(context.filesDir, subdir)
                            .list()
                            ?.count { !it.startsWith(".") } ?: 0
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            TextButton({
                                importTarget.value = Pick.Synth(subdir)
                                importer.launch(arrayOf("*/*"))
                            }) { Text("${SettingsModel.romNames[i]} ROMS…") }
                            TextButton({
                                importTarget.value = Pick.Synth(subdir)
                                folderPicker.launch(null)
                            }) { Text("FOLDER") }
                            Box(Modifier.weight(1f))
                            // For example, 0 shows NONE, 1 shows "1 FILE" and 3 shows "3 FILES".
                            Text(if (files == 0) "NONE" else "$files FILE${if (files == 1) "" else "S"}", color = Color.Gray)
                        }
                    }
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton({
                            // The fluidsynth folder takes files or a folder like the others but
                            // shows no file count.
                            importTarget.value = Pick.Synth("fluidsynth")
                            importer.launch(arrayOf("*/*"))
                        }) { Text("CHOOSE FILES…") }
                        TextButton({
                            importTarget.value = Pick.Synth("fluidsynth")
                            folderPicker.launch(null)
                        }) { Text("FOLDER") }
                    }
                    // Import results, the IMPORTING placeholder or the unusable-file message
                    // appear here, one line each.
                    for (message in massImports.value) Text(message, color = Color.Gray)
                }
            }
        }
    }
}

/**
 * Draws a divider with top padding, then the section title in grey beneath it.
 */
@Composable
private fun Header(title: String) {
    HorizontalDivider(Modifier.padding(top = 16.dp))
    Text(title, Modifier.padding(vertical = 8.dp), color = Color.Gray)
}

/**
 * Draws the title filling the row, with a switch at its right. The switch reports its new state to
 * onChange and does not hold state of its own.
 */
@Composable
private fun Toggle(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Switch(checked, onChange)
    }
}

/**
 * Draws a dropdown of value and label pairs. The button shows the label whose value equals value,
 * or a dash if none matches. For example, value 2 with the FD SPEED list shows NO WAIT. Picking an
 * item closes the menu and passes its value to onSelect. The row keeps no selection of its own, so
 * the caller must store the value and recompose with it.
 */
@Composable
private fun Choice(title: String, value: Int, choices: List<Pair<Int, String>>, onSelect: (Int) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, Modifier.weight(1f))
        Box(contentAlignment = Alignment.TopStart) {
            TextButton({ open = true }) { Text(choices.firstOrNull { it.first == value }?.second ?: "—") }
            DropdownMenu(open, { open = false }) {
                for ((v, label) in choices) {
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            open = false
                            onSelect(v)
                        },
                    )
                }
            }
        }
    }
}
