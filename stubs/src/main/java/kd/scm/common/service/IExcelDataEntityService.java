// Replacement for the shared SCM library's kd.scm.common.service.IExcelDataEntityService: builds an export sheet from the grid columns of an entry.
package kd.scm.common.service;

import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.metadata.form.ControlAp;
import kd.scm.common.util.excel.ExcelDataEntity;

public interface IExcelDataEntityService {

    /**
     * Finds the grid columns of the entry that {@code rows} belong to, hands them to {@code columnHandler}
     * (which may remove, rename, reorder or add columns in the list), and returns a sheet whose header is
     * the remaining columns' names and whose rows are {@code rows}' values of those columns.
     */
    ExcelDataEntity wrapExcelDataEntity(DynamicObjectCollection rows, Function<List<ControlAp<?>>, ?> columnHandler);
}
