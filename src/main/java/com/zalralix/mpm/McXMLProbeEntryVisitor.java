package com.zalralix.mpm;

import com.zalralix.util.McKey;
import com.zalralix.util.MiKey;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class McXMLProbeEntryVisitor implements McPerformanceMonitor.Session.EntryVisitor {
	private final boolean writeIfEmpty;
	private final PrintWriter writer;
	private int indentLevel = 0;

	public static final Charset OUTPUT_CHARSET = Charset.forName("UTF8");

	public static final String SUBSTITUTION_STRING = " ";

	public McXMLProbeEntryVisitor(OutputStream out, boolean writeIfEmpty) {
		this(new OutputStreamWriter(out, OUTPUT_CHARSET), writeIfEmpty);
	}

    public McXMLProbeEntryVisitor(Writer writer, boolean writeIfEmpty) {
        this.writeIfEmpty = writeIfEmpty;
        if (writer instanceof PrintWriter) {
        	this.writer = (PrintWriter)writer;
        } else {
        	this.writer = new PrintWriter(writer);
        }
    }

	@Override
    public boolean accept(McPerformanceMonitor.Session session) {
		if( !writeIfEmpty && session.getLoggedEntries().isEmpty() ) return false;
		return true;
	}

	@Override
	public void begin(McPerformanceMonitor.Session session) {
		boolean isSnapshot = !session.isClosed();
		append("<?xml version=\"1.0\" encoding=\"%s\"?>", OUTPUT_CHARSET);
		write("<!-- Zalralix Performance Monitor %s File -->", isSnapshot ? "Snapshot" : "Trace");
		newline();
		write("<ZalralixPerformanceMonitor xmlns=\"http://www.vendor.example/mpm\">");
		indent();
		attr("Version", "1.0");
	}

	@Override
	public void start(McProbe.Entry entry) {
		final McTimePoint startTime = entry.getStartTime();
		open("Probe", "Name="+entry.getProbe().getName());
		indent();
		attr("Title", entry.getTitle());
		attr("Thread", entry.getThread().getName());
		attr("StartSerialNumber" , startTime.getSequenceNumber());
		attr("Start", datetime(startTime.getClockTimeMillis())) ;
		attrs(entry.getAttributes());
		args(entry.getArguments());
	}

	@Override
	public void stop(McProbe.Entry entry) {
		final McTimePoint stopTime = entry.getStopTime();
		attr("EndSerialNumber" , stopTime.getSequenceNumber());
		attr("End", datetime(stopTime.getClockTimeMillis())) ;
		final McTimePoint elapsedTime = entry.getElapsedTime();
		attr("WallclockTimeTotal", decimal(elapsedTime.getClockTimeMillis()));
		attr("ProcessTimeTotal", decimal(TimeUnit.NANOSECONDS.toMillis(elapsedTime.getProcessTimeNanos())));
		attr("UserTimeTotal", decimal(TimeUnit.NANOSECONDS.toMillis(elapsedTime.getUserTimeNanos())));
		outdent();
		newline();
		close("Probe");
	}

	@Override
	public void end() {
		indentLevel--;
		write("</ZalralixPerformanceMonitor>");
		newline();
		writer.flush();
	}

	@Override
	public void close() throws IOException {
		writer.close();
	}

	private final static DecimalFormatSymbols decimalSymbols = new DecimalFormatSymbols();
	private final static DecimalFormat decimalFormat;
	private final static SimpleDateFormat dateFormat;
	static {
		decimalSymbols.setDecimalSeparator('.');
		decimalFormat = new DecimalFormat("#0.0#", decimalSymbols);
		decimalFormat.setGroupingUsed(false);
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
	}

	private static synchronized String decimal( double timeMillis ) {
		return decimalFormat.format( timeMillis/1000 );
	}

	private static synchronized String datetime(long timeMillis) {
		return dateFormat.format(new Date(timeMillis));
	}

	private String xmlEscape(String value) {
		final StringBuilder res = new StringBuilder();
		for (char ch: value.toCharArray()) {
			switch(ch) {
			case '&':   res.append("&amp;");	break;
			case '<':   res.append("&lt;");		break;
			case '"':   res.append("&quot;");	break;

			default:
				if (ch > '\b' && ch != '\u000b' && ch != '\u000c' && (ch < '\u000e' || ch > '\u001f')) {
					res.append(ch);
				} else {
					// Replace these control characters with blank.
					// (Blank is used since a character is needed by XML.)
					res.append(SUBSTITUTION_STRING);
				}
				break;
			}
		}
		return res.toString();
	}

	private String format(Object arg) {
		if( arg instanceof Double ) {
			synchronized (McXMLProbeEntryVisitor.class) {
				return decimalFormat.format(arg);
			}
		}
		return String.valueOf(arg);
	}

	private void append( String text, Object... args ) {
		if( args.length > 0 ) {
			for( int i = 0; i < args.length; i++ ) args[i] = xmlEscape(format(args[i]));
			writer.print( String.format( text, args ) );
		} else {
			writer.print( text );
		}
	}

	private void write( String text, Object... args ) {
		newline();
		append( text, args );
	}

	private void open( String tagName, Object... args ) {
		write("<%s", tagName);
		for( Object arg: args ) {
			final String argText       = String.valueOf(arg);
			final String[] elements    = argText.split("=");
			switch( elements.length ) {
			case 0: break;
			case 1: append(" %s", argText); break;
			default: append(" %s=\"%s\"", elements[0], argText.substring(argText.indexOf('=')+1));
			}
		}
		append(">");
	}

	private void close( String tagName ) {
		append("</%s>", tagName);
	}

	private void attr( String attrName, Object value ) {
		open( attrName );
		append("%s", value);
		close( attrName );
	}

	private void attrs( Map<MiKey, Object> attributes ) {
		for( Map.Entry<MiKey, Object> attrEntry: attributes.entrySet() ) {
			attr( attrEntry.getKey().asString(), attrEntry.getValue() );
		}
	}

	private static final String ARGUMENT_ATTRIBUTE_PREFIX = "Arg";

	private void args( List<Object> arguments ) {
		final Map<MiKey, Object> argumentAttributes = new LinkedHashMap<MiKey, Object>();
		int i = 0;
		for( Object arg: arguments ) {
			i++;
			argumentAttributes.put(McKey.key(ARGUMENT_ATTRIBUTE_PREFIX+i), arg);
		}
		attrs( argumentAttributes );
	}

	private void newline() {
		writer.println();
		for( int i = 0; i < indentLevel; i++ ) writer.print("\t");
	}

	private void indent() {
		indentLevel++;
	}

	private void outdent() {
		indentLevel--;
	}
}
