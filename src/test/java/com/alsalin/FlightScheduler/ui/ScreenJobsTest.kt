/*
 * Runs MainActivity's crew, task-list, results and notepad screens under Robolectric in a tall
 * window. Taps and text entry on screen are mixed with direct calls on the activity's
 * FlightMechanicViewModel to set up or inspect state. The order-0 rule grants the wizard
 * permissions and starts StandInHosts with an empty list before the order-1 rule launches the
 * activity, and closes the hosts afterwards. Helpers find text nodes while skipping editable
 * fields, fill fields by label, and put every task time on one fixed date through
 * parseDateTimeInputToTimestamp. Each test builds crew and tasks, acts through buttons and
 * dialogs, then checks uiState, toasts or the clipboard.
 */
package com.alsalin.FlightScheduler.ui

import android.app.Application
import android.content.ClipboardManager
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.alsalin.FlightScheduler.grantWizardPermissions
import com.alsalin.FlightScheduler.MainActivity
import com.alsalin.FlightScheduler.model.AircraftTask
import com.alsalin.FlightScheduler.model.TaskType
import com.alsalin.FlightScheduler.persistence.AppStateRepository
import com.alsalin.FlightScheduler.stubs.StandInHosts
import com.alsalin.FlightScheduler.util.parseDateTimeInputToTimestamp
import kotlinx.coroutines.flow.update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Issue 5: the crew, task-list and assignment pages, driven through MainActivity's screen. */
// Tall enough that no page needs scrolling. At w411dp/w420dp an AlertDialog holding
// OutlinedTextFields never settles under Robolectric (w320dp and w600dp do), so 600 it is.
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h1600dp")
class ScreenJobsTest {
    /** All four wizard checks pass, and the start-up calls (update check, MRO) reach no network. */
    @get:Rule(order = 0)
    val host = object : ExternalResource() {
        // Null until before() runs, so after() closes the hosts only if they were started.
        private var hosts: StandInHosts? = null
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<Application>()
            grantWizardPermissions(app)
            hosts = StandInHosts(emptyList()).start()
        }
        override fun after() { hosts?.close() }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Looked up again on each read; the provider hands back the instance held by the activity.
     */
    private val vm: FlightMechanicViewModel
        get() = ViewModelProvider(rule.activity, FlightMechanicViewModelFactory(AppStateRepository(rule.activity)))[FlightMechanicViewModel::class.java]
    /**
     * Reads uiState.value on each access, so every use sees the latest state rather than a
     * snapshot captured earlier.
     */
    private val state get() = vm.uiState.value

    /**
     * Leaves out editable fields, so a text field holding the same text as a label does not make
     * onNode match two nodes.
     */
    private fun text(t: String) = rule.onNode(hasText(t) and !hasSetTextAction())
    private fun click(t: String) = text(t).performClick().also { rule.waitForIdle() }
    /**
     * Matches an editable node whose text semantics contain the given label.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))
    private fun tab(title: String) = click(title)

    private fun addMechanicOnScreen(name: String) {
        field("姓名").performTextReplacement(name)
        // The add button is found as the clickable, non-editable node beside the 组员管理 heading.
        rule.onNode(hasClickAction() and !hasSetTextAction() and hasAnySibling(hasText("组员管理"))).performScrollTo().performClick()
        rule.waitForIdle()
    }

    private fun addTaskOnScreen(tail: String, gate: String, arrival: String, departure: String) {
        // Each field is scrolled into view before its text is replaced.
        field("机号").performScrollTo().performTextReplacement(tail)
        field("到达时间(HH:mm)").performScrollTo().performTextReplacement(arrival)
        field("起飞时间(HH:mm)").performScrollTo().performTextReplacement(departure)
        field("机位").performScrollTo().performTextReplacement(gate)
        text("添加任务").performScrollTo().performClick()
        rule.waitForIdle()
    }

    /**
     * Every time passed to the helpers falls on the same fixed date string.
     */
    private fun at(hhmm: String) = parseDateTimeInputToTimestamp("30/03/18", hhmm)
    /**
     * By default a task has no mechanic and is of type Normal.
     */
    private fun task(id: String, tail: String, gate: String, arr: String, dep: String, mech: String? = null,
                     type: TaskType = TaskType.Normal) =
        AircraftTask(id, tail, at(arr), at(dep), gate, mech, type)

    private fun mechanicId(name: String) = state.mechanics.first { it.name == name }.id
    private fun inDialog(t: String) = rule.onNode(hasText(t) and hasAnyAncestor(isDialog()))
    /**
     * Fails if the clipboard holds no clip; the first item's text is returned.
     */
    private fun clipboardText() =
        rule.activity.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    /** Ticks the checkbox on the row of the results card that shows this aircraft. */
    private fun checkTask(tail: String) {
        // Vertical centre of the row that shows the tail.
        val y = text(tail).fetchSemanticsNode().boundsInRoot.center.y
        val box = rule.onAllNodes(isToggleable()).fetchSemanticsNodes()
            .first { it.boundsInRoot.left >= 0 && y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        // Matching by semantics id clicks exactly the node found above.
        rule.onNode(SemanticsMatcher("checkbox of $tail") { it.id == box.id }).performClick()
        rule.waitForIdle()
    }

    @Test
    fun crew_blankNameAddsNothing_renameMroIdSpecialAndRemove() {
        // A blank name adds no mechanic, so the empty-list text stays.
        addMechanicOnScreen("  ")
        text("暂无组员").assertExists()
        addMechanicOnScreen("张三")
        addMechanicOnScreen("李四")
        text("2人").assertExists()

        // Editing the name field renames 张三 in place.
        rule.onNode(hasSetTextAction() and hasText("张三")).performTextReplacement("王五")
        // The first MRO ID field belongs to the first mechanic, the one just renamed.
        rule.onAllNodes(hasSetTextAction() and hasText("MRO ID"))[0].performTextReplacement("M1001")
        rule.onAllNodes(hasContentDescription("标记特殊人员"))[0].performClick()
        rule.waitForIdle()
        // The renamed mechanic keeps first place in the list.
        val wang = state.mechanics.first()
        assertEquals(listOf("王五", "李四"), state.mechanics.map { it.name })
        assertEquals("M1001", wang.mroId)
        assertTrue(wang.isSpecial)

        // Removing a mechanic sends their tasks back to the task list.
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00", mech = wang.id))
        rule.waitForIdle()
        // The first 删除 button belongs to 王五's row.
        rule.onAllNodes(hasContentDescription("删除"))[0].performClick()
        rule.waitForIdle()
        assertEquals(listOf("李四"), state.mechanics.map { it.name })
        tab("任务列表")
        text("任务列表 (1)").assertExists()
        // The task given to the removed mechanic now appears in the task list.
        text("B1001").assertExists()
    }

    @Test
    fun crewMroIdSearch_notLoggedInIsReported_aCandidateCardBinds_cancelBindsNothing() {
        addMechanicOnScreen("王芳")
        // The search action sits inside the MRO ID field; with no MRO login the search only
        // reports that.
        rule.onNode(hasClickAction() and !hasSetTextAction() and hasAnyAncestor(hasSetTextAction() and hasText("MRO ID"))).performClick()
        assertEquals("MRO未登录，请先在[安排结果]页登录MRO", ShadowToast.getTextOfLatestToast())

        // What the MRO lookup leaves when several records match (ApplyMatchResultCoroutine).
        val wang = state.mechanics.single()
        val candidates = listOf(MroMatchCandidate("M2001", "王芳", "机库 - 一班"), MroMatchCandidate("M2002", "王芳", "机库 - 二班"))
        // Writes _uiState directly to show the candidate dialog without an MRO server.
        vm._uiState.update { it.copy(mroIdMatchCandidates = candidates, mechanicPendingMatch = wang) }
        // Tapping a candidate card binds its code and closes the dialog.
        click("王芳 (工号: M2002)")
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        assertEquals("M2002", state.mechanics.single().mroId)

        // The candidates are posted again with the updated mechanic as the pending one.
        vm._uiState.update { it.copy(mroIdMatchCandidates = candidates, mechanicPendingMatch = state.mechanics.single()) }
        rule.waitForIdle()
        inDialog("取消").performClick()
        rule.waitForIdle()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        // Cancelling keeps the id bound earlier.
        assertEquals("M2002", state.mechanics.single().mroId)
    }

    @Test
    fun twoMechanicsThreeTasks_autoAssignPlacesThem_undoBringsThemBack() {
        addMechanicOnScreen("张三")
        addMechanicOnScreen("李四")
        // The tail is typed as "1001" and is shown below as B1001.
        addTaskOnScreen("1001", "101", "08:00", "09:00")
        addTaskOnScreen("1002", "102", "10:00", "11:00")
        addTaskOnScreen("1003", "103", "12:00", "13:00")
        tab("任务列表")
        text("任务列表 (3)").assertExists()

        click("智能安排")
        // Smart assignment places all three tasks and leaves the list empty.
        text("任务列表 (0)").assertExists()
        tab("安排结果")
        for (t in listOf("张三", "李四", "B1001", "B1002", "B1003")) text(t).assertExists()
        // Both mechanics end up with at least one task.
        assertEquals(setOf("张三", "李四"), state.assignedTasks.map { t -> state.mechanics.first { it.id == t.assignedMechanicId }.name }.toSet())

        tab("任务列表")
        click("撤回安排")
        // Undo brings all three tasks back to the list and leaves no assignments.
        text("任务列表 (3)").assertExists()
        assertTrue(state.assignedTasks.isEmpty())
    }

    @Test
    fun addTaskByHand_invalidInputShowsItsErrorAndAddsNothing() {
        // An empty gate gives the required-fields error.
        addTaskOnScreen("1001", "", "08:00", "09:00")
        text("除航班号外，所有字段均为必填项。").assertExists()
        // A time that cannot be parsed gives the format error.
        addTaskOnScreen("1001", "101", "ab:cd", "09:00")
        text("日期或时间格式无效。").assertExists()
        // A departure before the arrival gives the ordering error.
        addTaskOnScreen("1001", "101", "10:00", "09:00")
        text("起飞时间 must be after 到达时间。").assertExists()
        assertTrue(state.unassignedTasks.isEmpty())

        // Over four hours on the ground makes it a post-flight task.
        addTaskOnScreen("b-1001", "101", "08:00", "13:00")
        // "b-1001" is stored as B1001, and 08:00 to 13:00 is five hours on the ground.
        val added = state.unassignedTasks.single()
        assertEquals("B1001" to TaskType.PostFlight, added.aircraftNumber to added.taskType)
        // The ordering error is gone after a successful add.
        text("起飞时间 must be after 到达时间。").assertDoesNotExist()
    }

    @Test
    fun taskList_editDeleteExcludeShowExcludedAndRestore() {
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00"))
        vm.addUnassignedTask(task("t2", "B1002", "102", "10:00", "11:00"))
        tab("任务列表")

        click("B1001")
        // Tapping a row opens its detail dialog, and 编辑详情 switches it to editing.
        inDialog("编辑详情").performClick()
        rule.onNode(hasSetTextAction() and hasText("机位") and hasAnyAncestor(isDialog())).performTextReplacement("109")
        inDialog("保存").performClick()
        rule.waitForIdle()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        assertEquals("109", state.unassignedTasks.first { it.id == "t1" }.gate)

        rule.onNode(hasContentDescription("删除") and hasAnyAncestor(hasText("B1001"))).performClick()
        // Deleting removes t1 for good, while excluding hides t2 but keeps it in the list.
        rule.onNode(hasContentDescription("排除") and hasAnyAncestor(hasText("B1002"))).performClick()
        rule.waitForIdle()
        text("任务列表 (0)").assertExists()
        assertEquals(listOf("t2"), state.unassignedTasks.map { it.id })

        // The toggle shows the excluded task, so the count goes back to 1.
        click("显示已排除 (1)")
        text("任务列表 (1)").assertExists()
        rule.onNode(hasContentDescription("恢复") and hasAnyAncestor(hasText("B1002"))).performClick()
        rule.waitForIdle()
        text("显示已排除 (0)").assertExists()
        // Restoring clears isIgnored on t2.
        assertFalse(state.unassignedTasks.single().isIgnored)
    }

    @Test
    fun clearPendingAndClearAll_eachBehindItsDialog() {
        vm.addMechanic("张三", rule.activity)
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00"))
        vm.addUnassignedTask(task("t2", "B1002", "102", "10:00", "11:00", mech = mechanicId("张三")))
        tab("任务列表")

        click("清空待安排")
        text("确认清空待安排列表").assertExists()
        inDialog("取消").performClick()
        rule.waitForIdle()
        // Cancelling the dialog keeps the unassigned task.
        assertEquals(1, state.unassignedTasks.size)
        click("清空待安排")
        inDialog("确认清空").performClick()
        rule.waitForIdle()
        // Clearing pending tasks removes only the unassigned t1; t2 stays assigned.
        assertEquals(0 to 1, state.unassignedTasks.size to state.assignedTasks.size)

        click("清空全部")
        // Clear-all removes assigned tasks too and reports it in a toast.
        inDialog("确认删除").performClick()
        rule.waitForIdle()
        assertTrue(state.assignedTasks.isEmpty())
        assertEquals("所有任务数据已删除。", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun workloadGap_cancelKeepsTheEvenPlan_undo_confirmPlacesAll() {
        vm.addMechanic("张三", rule.activity)
        vm.addMechanic("李四", rule.activity)
        // The long task clashes with the three short ones, which only fit together with one person.
        vm.addUnassignedTask(task("x", "B1000", "201", "07:00", "12:00"))
        vm.addUnassignedTask(task("y1", "B1001", "301", "08:00", "08:30"))
        vm.addUnassignedTask(task("y2", "B1002", "305", "09:00", "09:30"))
        vm.addUnassignedTask(task("y3", "B1003", "309", "10:00", "10:30"))
        tab("任务列表")

        // x covers 07:00 to 12:00 and clashes with every y, so an even plan with counts within
        // one, such as one and two, places three and leaves one.
        click("智能安排")
        inDialog("取消 (保持相差1个)").performClick()
        rule.waitForIdle()
        assertEquals(3, state.assignedTasks.size)
        text("任务列表 (1)").assertExists()

        click("撤回安排")
        text("任务列表 (4)").assertExists()
        click("智能安排")
        // The second run offers to place the one remaining task by letting the counts differ by
        // more.
        rule.onNode(hasText("可多安排 1 个任务", substring = true)).assertExists()
        inDialog("同意安排").performClick()
        rule.waitForIdle()
        assertEquals(4, state.assignedTasks.size)
        text("任务列表 (0)").assertExists()
    }

    @Test
    fun manualAssignment_conflictOffersForce_radicalModeAllowsAdjacentGate_resetAll() {
        vm.addMechanic("张三", rule.activity)
        val zhang = mechanicId("张三")
        // a is given to 张三 from 08:00 to 10:00; b and c both overlap it from 08:40 to 09:20.
        vm.addUnassignedTask(task("a", "B1001", "101", "08:00", "10:00", mech = zhang))
        vm.addUnassignedTask(task("b", "B1002", "102", "08:40", "09:20"))
        vm.addUnassignedTask(task("c", "B1003", "102", "08:40", "09:20"))
        tab("任务列表")

        click("B1002")
        inDialog("张三").performClick()
        inDialog("安排").performClick()
        rule.waitForIdle()
        // Assigning b to 张三 raises a conflict, and forcing assigns it anyway.
        inDialog("与 张三 的任务存在冲突。").assertExists()
        inDialog("强制安排").performClick()
        rule.waitForIdle()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        assertEquals(zhang, state.assignedTasks.first { it.id == "b" }.assignedMechanicId)

        // Radical mode lets adjacent gates share a mechanic when their core times do not meet.
        rule.onNode(isToggleable() and hasAnySibling(hasText("🚀 激进排班"))).performClick()
        rule.waitForIdle()
        assertTrue(state.isRadicalModeEnabled)
        // c overlaps a in time at gate 102 next to a's 101; with radical mode on it is placed with
        // no conflict dialog.
        click("B1003")
        inDialog("张三").performClick()
        inDialog("安排").performClick()
        rule.waitForIdle()
        rule.onAllNodes(isDialog()).assertCountEquals(0)
        assertEquals(zhang, state.assignedTasks.first { it.id == "c" }.assignedMechanicId)

        click("重置安排")
        // Reset sends every assigned task back, including a, which was assigned from the start.
        text("任务列表 (3)").assertExists()
        assertTrue(state.assignedTasks.isEmpty())
    }

    @Test
    fun manualAssignment_multiPersonWithPickUpMechanic() {
        vm.addMechanic("张三", rule.activity)
        vm.addMechanic("李四", rule.activity)
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00"))
        tab("任务列表")

        click("B1001")
        // Multi-person mode lets both mechanics be chosen for the one task.
        inDialog("多人任务").performClick()
        inDialog("张三").performClick()
        inDialog("李四").performTouchInput { this.click(Offset(8.dp.toPx(), 10.dp.toPx())) } // its radio button adds it too
        // Ignoring the conflict shows the pick-up options list.
        inDialog("忽略冲突 (显示接送机选项)").performClick()
        rule.waitForIdle()
        // Items: search row, (不安排), 2 mechanics, divider, "创建接飞机任务" label, then the pick-up rows.
        rule.onNode(hasScrollToIndexAction() and hasAnyAncestor(isDialog())).performScrollToIndex(7)
        // Mechanic rows also show "MRO:", so excluding it leaves the pick-up row for 李四 first.
        rule.onAllNodes(hasText("李四") and hasAnyAncestor(isDialog()) and !hasText("MRO:", substring = true))[0].performClick()
        inDialog("安排").performClick()
        rule.waitForIdle()
        val names = state.mechanics.associate { it.id to it.name }
        // The task is split into a Normal part for each mechanic plus a PickUp task for 李四.
        assertEquals(setOf("张三" to TaskType.Normal, "李四" to TaskType.Normal, "李四" to TaskType.PickUp),
            state.assignedTasks.map { names[it.assignedMechanicId] to it.taskType }.toSet())
        // The multi-person parts share one duplicateGroupId.
        assertEquals(1, state.assignedTasks.filter { it.isMultiPersonTask }.map { it.duplicateGroupId }.distinct().size)
    }

    @Test
    fun assignAndMroDispatch_opensTheDispatchScreenWithEveryPartOfASharedTask() {
        vm.addMechanic("张三", rule.activity)
        vm.addMechanic("李四", rule.activity)
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00"))
        // Marked as logged in, so the dispatch screen opens straight after assigning.
        vm.updateMroLoginStatus(true)
        tab("任务列表")

        click("B1001")
        inDialog("多人任务").performClick()
        inDialog("张三").performClick()
        inDialog("李四").performClick()
        inDialog("安排并MRO派工").performClick()
        rule.waitForIdle()
        // The dispatch screen lists both parts of the shared task.
        text("共 2 个任务").assertExists()
    }

    @Test
    fun results_searchSelectByTaskMechanicAndAll_copy_postFlightToPreFlight_batchUnassign() {
        vm.addMechanic("张三", rule.activity)
        vm.addMechanic("李四", rule.activity)
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00", mech = mechanicId("张三")))
        vm.addUnassignedTask(task("t2", "B1002", "102", "10:00", "11:00", mech = mechanicId("张三")))
        vm.addUnassignedTask(task("t3", "B1003", "103", "08:00", "13:00", mech = mechanicId("李四"), type = TaskType.PostFlight))
        tab("安排结果")

        rule.onNode(hasSetTextAction() and hasText("搜索")).performTextReplacement("B1003")
        text("B1001").assertDoesNotExist()
        text("B1003").assertExists()
        rule.onNodeWithContentDescription("清除").performClick()
        // Clearing the search brings the other rows back.
        text("B1001").assertExists()

        checkTask("B1003")
        assertEquals(setOf("t3"), state.selectedTaskIds)
        val zhangHeader = rule.onNode(hasText("张三") and hasClickAction() and !hasSetTextAction())
        zhangHeader.performClick()
        // Tapping 张三's header adds his t1 and t2 to the already selected t3.
        assertEquals(setOf("t1", "t2", "t3"), state.selectedTaskIds)
        zhangHeader.performClick()
        // A second tap takes only his tasks back out of the selection.
        assertEquals(setOf("t3"), state.selectedTaskIds)

        click("全选")
        assertEquals(setOf("t1", "t2", "t3"), state.selectedTaskIds)
        click("复制")
        // Copying groups the selection by mechanic with each task's type label, then clears the
        // selection.
        assertEquals("张三：\nB1001 101 (短停)\nB1002 102 (短停)\n\n李四：\nB1003 103 (航后)", clipboardText())
        assertTrue(state.selectedTaskIds.isEmpty())

        checkTask("B1003")
        click("航后转航前")
        val copy = state.unassignedTasks.single()
        // 航后转航前 adds a PreFlight copy of B1003 to the unassigned list.
        assertEquals("B1003" to TaskType.PreFlight, copy.aircraftNumber to copy.taskType)
        click("重置")
        assertEquals(listOf("t1", "t2"), state.assignedTasks.map { it.id })
        // After 重置, t3 is back among unassigned tasks beside the copy, while t1 and t2 stay
        // assigned.
        assertEquals(setOf(copy.id, "t3"), state.unassignedTasks.map { it.id }.toSet())
    }

    @Test
    fun notepadViewEditsAndAddsLines_comparisonReportInDeveloperMode() {
        vm.addMechanic("张三", rule.activity)
        vm.addUnassignedTask(task("t1", "B1001", "101", "08:00", "09:00", mech = mechanicId("张三")))
        // Debug mode is turned on before the results tab is opened, and the export button is used
        // below.
        vm.setDebugMode(true)
        tab("安排结果")

        click("📊 导出排班对比报告")
        assertTrue(clipboardText().startsWith("# 📊 排班对比报告"))
        // The report has a table row for B1001 at gate 101 typed 短停.
        assertTrue(clipboardText().contains("| -- | B1001 | 101 | 短停 |"))

        rule.onNodeWithContentDescription("切换记事本视图").performClick()
        rule.waitForIdle()
        assertTrue(state.isAssignmentNotepadView)
        // Each notepad line reads tail, gate, arrival, departure and type; changing the gate in
        // the line updates the task.
        rule.onNode(hasSetTextAction() and hasText("B1001 101 0800 0900 短停")).performTextReplacement("B1001 105 0800 0900 短停")
        rule.waitForIdle()
        assertEquals("105", state.assignedTasks.single().gate)

        field("输入新任务 (飞机号 机位 到达 起飞 类别)...").performTextReplacement("B2002 106 1000 1100 航前")
        // The IME action on the new-task line adds the task for 张三, the only mechanic, here as a
        // PreFlight task at gate 106.
        field("B2002 106 1000 1100 航前").performImeAction()
        rule.waitForIdle()
        val added = state.assignedTasks.first { it.aircraftNumber == "B2002" }
        assertEquals(Triple(mechanicId("张三"), "106", TaskType.PreFlight), Triple(added.assignedMechanicId, added.gate, added.taskType))
    }
}
