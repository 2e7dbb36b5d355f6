/*
 * Validates the XML file open in the active editor against an XML Schema and reports each problem
 * in "XML Console" and as a problem marker. init stores the window and page. run clears the
 * problem markers of the whole project, builds a validating, namespace-aware JAXP SAX parser set
 * to the XML Schema language, and parses the file with this object as its handler. The error,
 * fatalError and warning callbacks record the message in saxMessage, print it and mark the
 * workspace file named by the exception's system identifier, which ioFiletoIFile looks up. run
 * prints a "valid" line only when no callback fired.
 */
package valrelor.toolbar.actions;

import java.io.File;
import java.io.IOException;
import java.net.URI;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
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
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML Schema Validation Check Action.
 * Validates the document of the active editor against its XML Schema
 * and reports problems to the console and as markers.
 */
public class XSD1ValidateAction extends DefaultHandler 
		implements IWorkbenchWindowActionDelegate {

	IWorkbenchWindow activeWindow = null;
	IWorkbenchPage workbenchPage = null;
	/**
	 * Last problem message of the current run; null means no callback has fired, which is how run
	 * decides whether to print the "valid" line.
	 */
	String saxMessage = null;
	String schemaLocation = null;

	public XSD1ValidateAction() {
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
		// Reset before each run so a message left from an earlier run does not suppress the
		// "valid" line.
		this.saxMessage = null;
		IPartService partService = activeWindow.getPartService();
		IWorkbenchPart workbenchPart = partService.getActivePart();
		if(workbenchPart instanceof IEditorPart) {
			IEditorPart editorPart = (IEditorPart)workbenchPart;
			IEditorInput editorInput = editorPart.getEditorInput();
			if(editorInput instanceof FileEditorInput) {
				FileEditorInput fileEditorInput = (FileEditorInput)editorInput;
				IFile xmlFile = fileEditorInput.getFile();
				String filePath = xmlFile.getLocation().toString();
				// Markers are cleared across the whole project, not only this file, because the
				// callbacks may place markers on any workspace file named by an exception's system
				// identifier.
				try {
					// delete the problem markers
					xmlFile.getProject().deleteMarkers(IMarker.PROBLEM, false, IResource.DEPTH_INFINITE);

					// create the parser, perform the schema validation
					SAXParserFactory spf = SAXParserFactory.newInstance(); 
					// Validation plus namespace awareness, together with the schemaLanguage
					// property set below, makes the JAXP parser validate against XML Schema rather
					// than a DTD.
					spf.setValidating(true);
					spf.setNamespaceAware(true);
					// External general and parameter entities are not read, so external content
					// they reference is left out of the parse.
					spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					SAXParser parser = spf.newSAXParser();

					// Set on the created parser; if the implementation does not recognise this
					// property it throws a SAXException, which the catch below absorbs without
					// output.
					parser.setProperty("http://java.sun.com/xml/jaxp/properties/schemaLanguage",
							"http://www.w3.org/2001/XMLSchema");
					// DefaultHandler leaves the content callbacks empty, so only the three
					// overridden error callbacks have any effect.
					parser.parse(new File(filePath), this);
					// Example: a document that draws one schema warning sets saxMessage, so no
					// "valid" line appears even though the parse completes.
					if(this.saxMessage == null) {
						writeToConsole("XML Console", 
								"The XML document is valid.");
					}
				} catch(SAXException ex) {
					// A SAXException ends the run with no further output; the callbacks have
					// already printed what they saw.
					; // Do nothing.
				} catch(IOException ex) {
					writeToConsole("XML Console", ex.getMessage());
				} catch(ParserConfigurationException ex) {
					// Factory configuration failures and CoreException from deleteMarkers are only
					// printed to standard error.
					ex.printStackTrace();
				} catch(CoreException ex) {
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
			conMan.addConsoles(new IConsole[] {messageConsole});
			MessageConsoleStream consoleOutputStream = messageConsole.newMessageStream();
			consoleOutputStream.println(message);
			consoleOutputStream.flush();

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
	 * @see org.xml.sax.helpers.DefaultHandler#error(org.xml.sax.SAXParseException)
	 */
	public void error(SAXParseException spe) throws SAXException {
		try {
			// Recorded first, so that even if no marker can be created below, run still sees a
			// problem and withholds the "valid" line.
			this.saxMessage = spe.getMessage();
			String systemId = spe.getSystemId();
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + this.saxMessage);
			// The system identifier is turned into a java.io.File and then into a workspace file.
			// A null identifier, a non-file URI, or a file outside the workspace (no IFile, so
			// createMarker fails) lands in the Exception catch: the console line is kept but no
			// marker is made.
			IFile file = ioFiletoIFile(new File(new URI(systemId)));
			// The marker keeps the line and the message; the column appears only in the console
			// text.
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.MESSAGE, this.saxMessage);
		} catch(CoreException ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}

	/* 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#fatalError(org.xml.sax.SAXParseException)
	 */
	public void fatalError(SAXParseException spe) throws SAXException {
		try {
			this.saxMessage = spe.getMessage();
			String systemId = spe.getSystemId();
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + this.saxMessage);
			// Fatal errors take the same path with error severity, and the method returns without
			// rethrowing spe.
			IFile file = ioFiletoIFile(new File(new URI(systemId)));
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_ERROR);
			marker.setAttribute(IMarker.MESSAGE, this.saxMessage);
		} catch(CoreException ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}					
	}
 
	/* 
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#warning(org.xml.sax.SAXParseException)
	 */
	public void warning(SAXParseException spe) throws SAXException {
		try {
			this.saxMessage = spe.getMessage();
			String systemId = spe.getSystemId();
			int lineNo = spe.getLineNumber();
			int colNo = spe.getColumnNumber();
			writeToConsole("XML Console",
					"line : " + lineNo + 
					" , col : " + colNo + " -> " + this.saxMessage);
			// Warnings differ only by the warning severity on the marker.
			IFile file = ioFiletoIFile(new File(new URI(systemId)));
			IMarker marker = file.createMarker(IMarker.PROBLEM);
			marker.setAttribute(IMarker.LINE_NUMBER, lineNo);
			marker.setAttribute(IMarker.SEVERITY, IMarker.SEVERITY_WARNING);
			marker.setAttribute(IMarker.MESSAGE, this.saxMessage);
		} catch(CoreException ex) {
			ex.printStackTrace();
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}

	/**
	 * Convert java.io.File to org.eclipse.core.resources.IFile .
	 * @param file java.io.File object to be converted.
	 * @return Object of IFile-class.
	 */
	private IFile ioFiletoIFile(File file) {
		// Maps an absolute file-system path to the workspace file at that location. For example, a
		// path inside a project's folder gives that project's IFile, while a path outside every
		// project gives null from getFileForLocation.
		IWorkspace workspace= ResourcesPlugin.getWorkspace();
		IPath location= Path.fromOSString(file.getAbsolutePath());
		return workspace.getRoot().getFileForLocation(location);
	}

}
