// Stand-in for the host platform's kd.bos.impt.ExcelReader: reads the first sheet of an .xlsx/.xls with Apache POI, row by row.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

public class ExcelReader {

    public void read(InputStream in, SheetHandler handler) {
        try (Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            for (Row row : sheet) {
                Map<Integer, String> data = new LinkedHashMap<>();
                for (Cell cell : row) {
                    String text = formatter.formatCellValue(cell);
                    if (!text.isEmpty()) {
                        data.put(cell.getColumnIndex(), text);
                    }
                }
                if (!data.isEmpty()) {
                    handler.handleRow(new SheetHandler.ParsedRow(row.getRowNum(), data));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
