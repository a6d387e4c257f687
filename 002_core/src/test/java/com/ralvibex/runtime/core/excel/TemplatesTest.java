/*
 * Runs the three template engines over plain beans and checks what they write. The Excel test
 * builds an .xls in memory with a report sheet and a metadata sheet. The metadata sheet names the
 * row to repeat and the bean property to loop over. The test runs ExcelTemplate on it and reopens
 * the output to check text, styles and merged regions. In the CSV and text tests, each item goes
 * in through accept, and close writes the footer. $data is bound to the Report, $item to each list
 * element, and $ex to the extra argument passed in.
 */
package com.ralvibex.runtime.core.excel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.util.CellRangeAddress;
import org.junit.jupiter.api.Test;

class TemplatesTest {

    /**
     * Bean whose getters supply $item.name and $item.when.
     */
    public static class Item {
        private final String name;
        private final Date when;

        public Item(String name, Date when) {
            this.name = name;
            this.when = when;
        }

        public String getName() {
            return name;
        }

        public Date getWhen() {
            return when;
        }
    }

    /**
     * Root object of the Excel test. getTitle returns a constant so the title row has a known
     * expected value.
     */
    public static class Report {
        private final List<Item> items;

        public Report(List<Item> items) {
            this.items = items;
        }

        public String getTitle() {
            return "Orders";
        }

        public List<Item> getItems() {
            return items;
        }
    }

    /**
     * Fixed midnight date, so every 'yyyy-MM-dd' format call yields the same known text.
     */
    private static final Date DAY = new GregorianCalendar(2026, 0, 2).getTime();

    /**
     * Builds the template workbook in memory. Row 0 is a title, row 1 the template row that is
     * repeated per item, and row 2 a footer that must move down as rows are inserted.
     */
    private static byte[] workbook() throws Exception {
        HSSFWorkbook book = new HSSFWorkbook();
        Sheet sheet = book.createSheet("report");
        sheet.createRow(0).createCell(0).setCellValue("Title: $data.title");
        Row template = sheet.createRow(1);
        // The template cell gets its own style so the test can check that generated rows reuse it
        // rather than the default.
        CellStyle bold = book.createCellStyle();
        bold.setFont(book.createFont());
        template.createCell(0).setCellValue("$item.name");
        template.getCell(0).setCellStyle(bold);
        // One cell mixes a formatter call with the extra argument, so both kinds of substitution
        // are checked in a single string.
        template.createCell(1).setCellValue("$fmt.date($item.when, 'yyyy-MM-dd') by $ex");
        template.createCell(2).setCellValue("");
        template.createCell(3).setCellValue("");
        // Merges columns C and D of the template row. The test expects this merge to be copied
        // onto each generated row.
        sheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 3));
        sheet.createRow(2).createCell(0).setCellValue("Count: $data.items.size()");

        // Control sheet: a header row of column names, then one row per templated sheet. The
        // output is expected to no longer contain it.
        Sheet metadata = book.createSheet("metadata");
        Row header = metadata.createRow(0);
        header.createCell(0).setCellValue("sheetName");
        header.createCell(1).setCellValue("templateRowNum");
        header.createCell(2).setCellValue("source");
        Row row = metadata.createRow(1);
        row.createCell(0).setCellValue("report");
        // The template row number is one-based: "2" names zero-based row 1, the template row.
        row.createCell(1).setCellValue("2");
        // Names the Report property whose list drives the repetition.
        row.createCell(2).setCellValue("items");

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        book.write(out);
        return out.toByteArray();
    }

    /**
     * Writes to bytes and parses them back, so the assertions see what was serialized rather than
     * the in-memory model.
     */
    private static HSSFWorkbook process(List<Item> items) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new ExcelTemplate().process(new ByteArrayInputStream(workbook()), out, new Report(items), "bob");
        return new HSSFWorkbook(new ByteArrayInputStream(out.toByteArray()));
    }

    /**
     * Assumes the row and cell exist; a missing one gives a NullPointerException rather than a
     * failed assertion.
     */
    private static String text(Sheet sheet, int row, int column) {
        return sheet.getRow(row).getCell(column).getStringCellValue();
    }

    @Test
    void excelTemplateWritesOneRowPerItem() throws Exception {
        // With three items, template row 1 expands into rows 1 to 3, and the footer moves from row
        // 2 to row 4.
        HSSFWorkbook book = process(Arrays.asList(new Item("a", DAY), new Item("b", DAY), new Item("c", DAY)));
        assertNull(book.getSheet("metadata"));
        Sheet sheet = book.getSheet("report");
        assertEquals("Title: Orders", text(sheet, 0, 0));
        assertEquals("a", text(sheet, 1, 0));
        assertEquals("2026-01-02 by bob", text(sheet, 1, 1));
        assertEquals("c", text(sheet, 3, 0));
        assertEquals("Count: 3", text(sheet, 4, 0));
        // Compares style indexes: the template style differs from the title's and is reused on the
        // third generated row.
        short templateStyle = sheet.getRow(1).getCell(0).getCellStyle().getIndex();
        assertNotEquals(sheet.getRow(0).getCell(0).getCellStyle().getIndex(), templateStyle);
        assertEquals(templateStyle, sheet.getRow(3).getCell(0).getCellStyle().getIndex());
        // One merge per item: C2:D2, C3:D3 and C4:D4, with the last one at index 2.
        assertEquals(3, sheet.getNumMergedRegions());
        assertEquals("C4:D4", sheet.getMergedRegion(2).formatAsString());
    }

    @Test
    void excelTemplateClosesGapForEmptyList() throws Exception {
        // With no items, the template row is removed and the footer moves up from row 2 to row 1
        // instead of leaving a blank row.
        Sheet sheet = process(Collections.<Item>emptyList()).getSheet("report");
        assertEquals("Title: Orders", text(sheet, 0, 0));
        assertEquals("Count: 0", text(sheet, 1, 0));
    }

    @Test
    void csvTemplateWritesHeaderRowsAndFooter() throws Exception {
        StringWriter out = new StringWriter();
        // The template text is a header line, a per-item line and a footer. Values with a comma,
        // such as "a,1", come out quoted. The quoted date cell comes out bare. Lines end in CRLF
        // although the template uses bare newlines.
        CsvTemplate template = new CsvTemplate(out, "Name,Day\n$item.name,\"$fmt.date($item.when, 'yyyy-MM-dd')\"\nBy,$ex", "bob", 1);
        template.accept(new Item("a,1", DAY));
        template.accept(new Item("b", DAY));
        template.close();
        assertEquals("Name,Day\r\n\"a,1\",2026-01-02\r\nb,2026-01-02\r\nBy,bob\r\n", out.toString());
    }

    @Test
    void textTemplateWritesLinesWithItsEndOfLine() throws Exception {
        StringWriter out = new StringWriter();
        // fmt.csv quotes "b\nc" because it holds a newline, and the newline stays bare inside the
        // quotes. Every template line ends with the given "\r\n".
        SimpleTextTemplate template = new SimpleTextTemplate(out, "Names of $ex:\n- $fmt.csv($item.name, '\"', ',')\nend", "bob", 1, "\r\n");
        template.accept(new Item("a", DAY));
        template.accept(new Item("b\nc", DAY));
        template.close();
        assertEquals("Names of bob:\r\n- a\r\n- \"b\nc\"\r\nend\r\n", out.toString());
    }
}
