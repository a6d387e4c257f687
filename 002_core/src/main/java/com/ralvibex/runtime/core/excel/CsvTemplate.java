/*
 * Renders CSV output from a template that is itself CSV text whose cells are Velocity expressions.
 * The constructor parses the template into rows and evaluates and writes the first numTemplateRow
 * rows at once. Each update (or accept) then evaluates the repeating row with the item bound as
 * "item". finish (or close) writes the rows after index numTemplateRow and flushes. The context is
 * visible to the templates as both "external" and "ex", and a FormatContext as "fmt". Calls must
 * run in that order: constructor, any number of updates, then one effective finish.
 */
package com.ralvibex.runtime.core.excel;

import com.ralvibex.runtime.BaseException;
import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.supercsv.io.CsvListReader;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class CsvTemplate implements TextTemplate {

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
	private CsvTemplateMetadata metadata;
	private Writer writer;
	private CsvListWriter csvWriter;
	private Object context;
	private int numTemplateRow;
	private boolean closed;

	public CsvTemplate(Writer writer, String template, Object context,
			int numTemplateRow) {
		super();
		this.writer = writer;
		this.context = context;
		this.numTemplateRow = numTemplateRow;
		velocity = new VelocityUtils();
		this.velocityContext = new VelocityContext();
		this.velocityContext.put("external", context);
		this.velocityContext.put("ex", context);
		this.velocityContext.put("fmt", new FormatContext());

		this.metadata = new CsvTemplateMetadata();
		metadata.setNumTemplateRow(numTemplateRow);
		metadata.setDatas(new ArrayList<List<String>>());
		// csvPreference is already set here because field initializers run before the constructor
		// body, although its declaration appears further down.
		CsvListReader reader = new CsvListReader(new StringReader(template),
				csvPreference);
		try {
			List<String> line = null;
			while (true) {
				try {
					line = reader.read();
					if (line != null) {
						metadata.getDatas().add(line);
					} else {
						break;
					}
				} catch (IOException e) {
					throw new BaseException(e);
				}
			}
		} finally {
			IOUtils.closeQuietly(reader);
		}
		this.csvWriter = new CsvListWriter(writer, csvPreference);
		// A template with fewer than numTemplateRow rows makes get throw IndexOutOfBoundsException
		// while the header is being written.
		for (int i = 0; i < metadata.getNumTemplateRow(); i++) {
			List<String> row = evaluateRow(metadata.getDatas().get(i));
			try {
				csvWriter.write(row);
			} catch (IOException e) {
				throw new BaseException(e);
			}
		}
	}

	/**
	 * Standard CSV rules: comma separator, double-quote quoting, used both to parse the template
	 * and to write the output.
	 */
	private CsvPreference csvPreference = CsvPreference.STANDARD_PREFERENCE;

	public void prepare() {

	}

	public void update(Object data) {
		velocityContext.put("item", data);
		List<String> templateRow = metadata.getTemplateRow();
		List<String> row = evaluateRow(templateRow);
		try {
			csvWriter.write(row);
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	/**
	 * The closed flag makes repeated finish or close calls write the trailing rows only once; it
	 * is set only after a successful flush, so a failed finish leaves it false.
	 */
	public void finish() {
		if (closed) {
			return;
		}
		try {
			// Starts one past numTemplateRow, so neither the header loop nor this loop writes the
			// row at index numTemplateRow; only update emits rows at that point. With
			// numTemplateRow 1 and four template rows, row 0 is the header and rows 2 and 3 are
			// the trailer.
			for (int i = metadata.getNumTemplateRow() + 1; i < metadata
					.getDatas().size(); i++) {
				List<String> row = evaluateRow(metadata.getDatas().get(i));
				csvWriter.write(row);
			}
			// Flushes but closes neither csvWriter nor the underlying writer, which stays with the
			// caller.
			csvWriter.flush();
			closed = true;
		} catch (IOException e) {
			throw new BaseException(e);
		}
	}

	private List<String> evaluateRow(List<String> templateRow) {
		ArrayList<String> row = new ArrayList<String>();
		for (String templateCell : templateRow) {
			// Super CSV reads an empty field as null, so such cells are written as empty strings
			// and never reach Velocity.
			if (templateCell == null) {
				row.add("");
			} else {
				row.add(velocity.evaluate(velocityContext, templateCell));
			}
		}
		return row;
	}


	public void accept(Object data) {
		this.update(data);
	}

	@Override
	public void close() throws IOException {
		this.finish();
	}

}
