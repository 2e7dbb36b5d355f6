/*
 * Checks the XML file open in the active editor for well-formedness and reports the outcome in a
 * console named "XML Console" and as problem markers on that file. The workbench calls init first,
 * which stores the window and its page. run then finds the editor's file, clears its old problem
 * markers, and passes the file path to a SAX parser that uses this object as its error handler.
 * The three callbacks read the shared file field that run sets just before parsing, so they only
 * work during a run. writeToConsole finds or creates the console, prints one line and brings the
 * console view forward.
 */
package valrelor.toolbar.actions;

import java.io.IOException;
import java.io.StringReader;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.ui.part.FileEditorInput;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.ParserAdapter;

/**
 * Well-formedness Check Action
 */
public class XMLwellFormednessAction 
	implements IWorkbenchWindowActionDelegate, ErrorHandler {

	/**
	 * Window and page are captured once in init; writeToConsole reuses this page to show the
	 * console view, so it is the page that was active at init time.
	 */
	IWorkbenchWindow activeWindow = null;
	IWorkbenchPage workbenchPage = null;
	/**
	 * File of the current run; run assigns it before parse so the error callbacks can attach
	 * markers to it.
	 */
	IFile file = null;

	public XMLwellFormednessAction() {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#dispose()
	 */
	public void dispose() {
		// Do nothing.
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IWorkbenchWindowActionDelegate#init(org.eclipse.ui.IWorkbenchWindow)
	 */
	public void init(IWorkbenchWindow window) {
		activeWindow = window;
		workbenchPage = activeWindow.getActivePage();
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#run(org.eclipse.jface.action.IAction)
	 */
	public void run(IAction action) {
		// Only editors backed by a workspace file are checked; any other active part, or an editor
		// with another kind of input, makes run return with no output.
		IPartService partService = activeWindow.getPartService();
		IWorkbenchPart workbenchPart = partService.getActivePart();
		if(workbenchPart instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart)workbenchPart;
			IEditorInput editorInput = editorPart.getEditorInput();
			if(editorInput instanceof FileEditorInput) {
				FileEditorInput fileEditorInput = (FileEditorInput)editorInput;
				file = fileEditorInput.getFile(); 

				String filePath = file.getLocation().toString();
				try {
					// Clears the problem markers, the type the callbacks create, so the problems
					// shown come only from this run.
					file.deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_INFINITE);

					// create the parser, perform the well-formedness check
					System.setProperty("org.xml.sax.parser",
							"org.apache.xerces.parsers.SAXParser");
					// The no-argument ParserAdapter builds its SAX1 parser from the
					// org.xml.sax.parser system property set just above, so the property must be
					// set first; the property applies to the whole JVM.
					ParserAdapter parserAdapter = new ParserAdapter();
					parserAdapter.setErrorHandler(this);
					// Every external entity, such as a referenced DTD, resolves to empty text, so
					// the check reads only the file itself.
					parserAdapter.setEntityResolver(new EntityResolver() {
						public InputSource resolveEntity(String publicId, String systemId) {
							return new InputSource(new StringReader(""));
						}
					});
					parserAdapter.parse(filePath);
					// Reached whenever parse returns without throwing, even if the error or
					// warning callbacks have already reported problems.
					writeToConsole("XML Console", "The XML document is well-formed.");
				} catch(SAXException ex) {
					// A SAXException ends the run with no further output; problems reached through
					// the callbacks have already been printed and marked.
					; // Do nothing.
				} catch(IOException ex) {
					// An unreadable file is reported by its exception message alone, with no
					// marker.
					writeToConsole("XML Console", ex.getMessage());
				} catch(CoreException ex) {
					// Raised by deleteMarkers; the stack trace goes to standard error and no check
					// is run.
					ex.printStackTrace();
				}
			}
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IActionDelegate#selectionChanged(org.eclipse.jface.action.IAction, org.eclipse.jface.viewers.ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
		// do nothing.
	}

	/**
	 * Write the message to RCP console object.
	 * @param name name of the console to write to.
	 * @param message text to print.
	 */
	private void writeToConsole(String name, String message) {
		try {
			// Reuses the first registered console whose name matches, so repeated runs append to
			// one console; a match is cast to MessageConsole.
			MessageConsole messageConsole = null;
			ConsolePlugin plugin = ConsolePlugin.getDefault();
			IConsoleManager conMan = plugin.getConsoleManager();
			IConsole[] existing = conMan.getConsoles();
			for(int i=0; i<existing.length; i++) {
				if(name.equals(existing[i].getName())) {
					messageConsole = (MessageConsole)existing[i];
					break;
				}
			}
			if(messageConsole == null) {
				messageConsole = new MessageConsole(name, null);
			}
			// Called whether the console was found or newly created; a new console is not shown
			// until the manager knows it.
			conMan.addConsoles(new IConsole[] {messageConsole});
			// A fresh stream is opened for each message and flushed so the line appears at once.
			MessageConsoleStream consoleOutputStream = messageConsole.newMessageStream();
			consoleOutputStream.println(message);
			consoleOutputStream.flush();

			// Opens or brings forward the console view on the page stored by init and switches it
			// to this console.
			IConsoleView view = (IConsoleView)workbenchPage.showView(IConsoleConstants.ID_CONSOLE_VIEW);
			view.display(messageConsole);
		} catch(PartInitException ex) {
			ex.printStackTrace();
		} catch(IOException ex) {
			ex.printStackTrace();
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException spe) throws SAXException {
		try {
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + spe.getMessage());
			// The console text carries line and column, while the marker keeps only the line
			// number and message, with error severity.
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.MESSAGE, spe.getMessage());
		} catch(CoreException ex) {
			ex.printStackTrace();
		}		
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException spe) throws SAXException {
		try {
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + spe.getMessage());
			// Fatal errors, which include well-formedness violations, take the same path as
			// errors; the method returns without rethrowing spe.
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.MESSAGE, spe.getMessage());
		} catch(CoreException ex) {
			ex.printStackTrace();
		}				
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.ErrorHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException spe) throws SAXException {
		try {
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + spe.getMessage());
			// Warnings follow the same path, but their markers get warning severity.
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.MESSAGE, spe.getMessage());
		} catch(CoreException ex) {
			ex.printStackTrace();
		}		
	}
}
