/*
 * Renders plain text line by line from a Velocity template. The constructor splits the template
 * into lines, writes the first numTemplateRow lines evaluated at once, and keeps the rest. update
 * (or accept) evaluates the repeating line with the item bound as "item", and finish (or close)
 * writes the lines after index numTemplateRow and flushes. The context is exposed as "external"
 * and "ex", and a FormatContext as "fmt".
 */
package com.ralvibex.runtime.core.excel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;

import org.apache.velocity.VelocityContext;

public class SimpleTextTemplate  implements TextTemplate{

	public Writer getWriter() {
		return writer;
	}

	public Object getContext() {
		return context;
	}

	public int getNumTemplateRow() {
		return numTemplateRow;
	}

	private VelocityContext velocityContext;
	private VelocityUtils velocity;
	private TextTemplateMetadata metadata;
	private Writer writer;
	private String endOfLineSymbols ="\n";
	private Object context;
	private int numTemplateRow;
	private boolean closed;
	
	public SimpleTextTemplate(Writer writer,
			String template, Object context, int numTemplateRow) {
		// Defaults the line ending to "\n".
		this(writer,template,context,numTemplateRow,"\n");
	}

	public SimpleTextTemplate(Writer writer,
			String template, Object context, int numTemplateRow , String endOfLineSymbols) {
		super();
		this.writer = writer;
		this.context = context;
		this.numTemplateRow = numTemplateRow;
		this.endOfLineSymbols = endOfLineSymbols;
		velocity = new VelocityUtils();
		this.velocityContext = new VelocityContext();
		this.velocityContext.put("external", context);
		this.velocityContext.put("ex", context);
		this.velocityContext.put("fmt", new FormatContext());
		
		BufferedReader br = new BufferedReader(new StringReader(template));
		this.metadata = new TextTemplateMetadata();
		metadata.setNumTemplateRow(numTemplateRow);
		metadata.setDatas(new ArrayList<String>());
		String line;
		try {
			line = null;
			while (true) {
				try {
					line = br.readLine();
					if (line != null) {
						// readLine strips each line's own terminator, so every stored line, the
						// last one included, ends with endOfLineSymbols; a template written with
						// "\r\n" and rendered with "\n" therefore comes out with "\n".
						metadata.getDatas().add(line+endOfLineSymbols);
					} else {
						break;
					}
				} catch (IOException e) {
					throw new RuntimeException(e);
				}
			}
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
		}
		// Fewer template lines than numTemplateRow makes get throw IndexOutOfBoundsException here.
		for (int i = 0; i < metadata.getNumTemplateRow(); i++) {
			String row = evaluateRow(metadata.getDatas().get(i));
			try {
				writer.write(row);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public void prepare() {

	}

	public void update(Object data) {
		velocityContext.put("item", data);
		String templateRow = metadata.getTemplateRow();
		String row = evaluateRow(templateRow);
		try {
			writer.write(row);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The closed flag makes repeated finish or close calls write the trailing lines once; it is
	 * set only after the flush succeeds.
	 */
	public void finish() {
		if (closed) {
			return;
		}
		try {
			for (int i = metadata.getNumTemplateRow() + 1; i < metadata
					.getDatas().size(); i++) {
				String row = evaluateRow(metadata.getDatas().get(i));
				writer.write(row);
			}
			// Flushes but does not close the writer, which stays with the caller.
			writer.flush();
			closed = true;
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	public String getEndOfLineSymbols() {
		return endOfLineSymbols;
	}

	private String evaluateRow(String templateRow) {
		if (templateRow==null) {
			return "";
		} else {
			return velocity.evaluate(velocityContext, templateRow);
		}
	}
	
	public void accept(Object data) {
		this.update(data);
	}

	@Override
	public void close() throws IOException {
		this.finish();
	}
	
}
