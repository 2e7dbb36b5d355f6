/*
 * Runs the well-formedness and schema-validation toolbar actions end to end in a live workbench.
 * Each test writes XML files into one shared "xml" project, and run opens a file in the default
 * text editor, builds the action from the action-set extensions, then calls init and run. The
 * result is read as the text newly appended to the "XML Console", and tests then check the problem
 * markers left on the files. The project and console are shared, so file names must differ across
 * tests and output is compared only past the earlier console text.
 */
package valrelor.toolbar.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.ide.IDE;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the two toolbar actions inside the IDE workbench, created from this plug-in's action set
 * as the workbench creates them.
 */
public class ToolbarActionsTest {

	static IProject project;
	/**
	 * Always the first workbench window; being an instance initializer, it is looked up again for
	 * each test instance.
	 */
	IWorkbenchWindow window = PlatformUI.getWorkbench().getWorkbenchWindows()[0];

	@BeforeAll
	static void createProject() throws CoreException {
		project = ResourcesPlugin.getWorkspace().getRoot().getProject("xml");
		project.create(null);
		project.open(null);
	}

	@Test
	void wellFormednessCheck() throws Exception {
		// The DTD does not exist: the action resolves it to empty input.
		IFile good = create("good.xml", "<!DOCTYPE a SYSTEM \"missing.dtd\">\n<a/>\n");
		IFile bad = create("bad.xml", "<a>\n<b>\n</a>\n");
		assertEquals("The XML document is well-formed.\n", run("XMLwellFormednessAction", good));
		assertEquals(0, good.findMarkers(null, true, IResource.DEPTH_ZERO).length);

		String out = run("XMLwellFormednessAction", bad);
		assertTrue(out.startsWith("line : 3 , col : "), out);
		assertFalse(out.contains("well-formed"), out);
		assertMarkers(bad, 3, IMarker.SEVERITY_ERROR);

		// Making the file well-formed and adding a bookmark checks that a later run clears problem
		// markers but leaves other marker types alone.
		bad.setContents(new ByteArrayInputStream("<a/>".getBytes()), true, false, null);
		IMarker bookmark = bad.createMarker(IMarker.BOOKMARK);
		assertEquals("The XML document is well-formed.\n", run("XMLwellFormednessAction", bad));
		assertEquals(0, bad.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO).length);
		assertTrue(bookmark.exists());
	}

	@Test
	void schemaValidation() throws Exception {
		create("note.xsd", "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">\n"
				+ "<xs:element name=\"n\" type=\"xs:int\"/>\n</xs:schema>\n");
		String root = "<n xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
				+ " xsi:noNamespaceSchemaLocation=\"note.xsd\">";
		IFile valid = create("valid.xml", root + "1</n>\n");
		IFile invalid = create("invalid.xml", "\n" + root + "x</n>\n");

		String out = run("XSD1ValidateAction", invalid);
		assertTrue(out.startsWith("line : 2 , col : "), out);
		assertFalse(out.contains("The XML document is valid."), out);
		assertMarkers(invalid, 2, IMarker.SEVERITY_ERROR);

		// The project's problem markers from the earlier run are removed; its tasks stay.
		IMarker task = invalid.createMarker(IMarker.TASK);
		assertEquals("The XML document is valid.\n", run("XSD1ValidateAction", valid));
		assertEquals(0, project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE).length);
		assertTrue(task.exists());
	}

	@Test
	void otherActivePartAndIoFailure() throws Exception {
		for(String action : new String[] {"XMLwellFormednessAction", "XSD1ValidateAction"}) {
			IFile file = create(action + ".xml", "<a/>");
			run(action, file);
			// After a run the console view is the active part, so the following run with no file
			// acts on that part and must write nothing.
			assertTrue(window.getActivePage().getActivePart() instanceof IConsoleView);
			assertEquals("", run(action, null));

			// Deleting only on disk leaves the workspace file handle in place, so the action gets
			// as far as reading and reports the I/O failure.
			file.getLocation().toFile().delete();
			assertEquals(file.getLocation() + " (No such file or directory)\n", run(action, file));
		}
	}

	/**
	 * Runs the action on the file opened in the text editor, or on the active part when file is
	 * null, and returns what it wrote to the console.
	 */
	String run(String action, IFile file) throws Exception {
		String before = consoleText();
		IWorkbenchPage page = window.getActivePage();
		if(file != null) {
			page.activate(IDE.openEditor(page, file, "org.eclipse.ui.DefaultTextEditor", true));
		}
		IWorkbenchWindowActionDelegate delegate = null;
		// Keeps the last action in any action set whose class attribute matches; if none matches,
		// delegate stays null and init throws.
		for(IConfigurationElement actionSet : Platform.getExtensionRegistry()
				.getConfigurationElementsFor("org.eclipse.ui.actionSets")) {
			for(IConfigurationElement element : actionSet.getChildren("action")) {
				if(("valrelor.toolbar.actions." + action).equals(element.getAttribute("class"))) {
					delegate = (IWorkbenchWindowActionDelegate)element.createExecutableExtension("class");
				}
			}
		}
		delegate.init(window);
		// No IAction is passed, so the delegate must not depend on it.
		delegate.run(null);
		// Returns only what was appended since the earlier snapshot, which relies on the console
		// text only growing.
		return consoleText().substring(before.length());
	}

	/**
	 * The text of the "XML Console", once the display has run its pending events.
	 */
	static String consoleText() throws InterruptedException {
		Display display = Display.getCurrent();
		// Pumps the UI event queue for one full second, sleeping 10 ms whenever it is idle, so
		// console writes queued on the display thread land before reading.
		for(long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end;) {
			if(!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
		for(IConsole console : ConsolePlugin.getDefault().getConsoleManager().getConsoles()) {
			if(console.getName().equals("XML Console")) {
				return ((MessageConsole)console).getDocument().get();
			}
		}
		// Before the console exists this returns empty text, so run's substring starts at index 0.
		return "";
	}

	static IFile create(String name, String text) throws CoreException {
		IFile file = project.getFile(name);
		file.create(new ByteArrayInputStream(text.getBytes()), true, null);
		return file;
	}

	static void assertMarkers(IFile file, int line, int severity) throws CoreException {
		IMarker[] markers = file.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_ZERO);
		// At least one problem marker must exist, and each must carry the given line and severity;
		// a missing attribute reads as -1 and fails.
		assertTrue(markers.length > 0);
		for(IMarker marker : markers) {
			assertEquals(line, marker.getAttribute(IMarker.LINE_NUMBER, -1));
			assertEquals(severity, marker.getAttribute(IMarker.SEVERITY, -1));
		}
	}
}
