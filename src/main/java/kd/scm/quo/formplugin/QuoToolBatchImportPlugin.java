/*
 * Handles quote import and export for a form with a detail_entryentity grid. An upload on toolbar
 * tbmain with callback key barimport downloads the first uploaded file into memory and parses it
 * into a QuoToolBatchDataSheetHandler. QuoExport then turns those rows into JSON, which is stored
 * in the page cache under importData. A successful quoexport operation runs QuoExport's export
 * with the form's taxtype1 value while a loading mask is shown.
 */
package kd.scm.quo.formplugin;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.impt.ExcelReader;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.plugin.AbstractQuoFormPlugin;
import kd.scm.common.util.ExceptionUtil;

import net.sf.json.JSONArray;

/**
 * 批量报价导入 批量报价导出
 */
public class QuoToolBatchImportPlugin extends AbstractQuoFormPlugin implements UploadListener {

	private static final String IMPORTDATA = "importData";

	private Log log = LogFactory.getLog(this.getClass().getName());

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		// 绑定上传监听事件
		Toolbar toolBar = this.getControl("tbmain");
		// Registers this plugin so that upload receives toolbar uploads.
		toolBar.addUploadListener(this);
	}

	// 重写上传监听 读取excel数据 到 交互数据中
	@Override
	public void upload(UploadEvent evt) {
		UploadListener.super.upload(evt);
		// Uploads with other callback keys are ignored.
		if ("barimport".equals(evt.getCallbackKey())) {
			QuoToolBatchDataSheetHandler handler = getQuoToolBatchDataSheetHandler(evt);
			importData(handler);
		}
	}

	/**
	 * Reads only the first uploaded file. Download or parse failures are logged and shown, and an
	 * empty handler is returned.
	 */
	protected QuoToolBatchDataSheetHandler getQuoToolBatchDataSheetHandler(UploadEvent evt) {

		String url = (String) evt.getUrls()[0];
		log.info("@@uplaodurl:" + url);

		ExcelReader reader = new ExcelReader();
		QuoToolBatchDataSheetHandler handler = new QuoToolBatchDataSheetHandler();
		OutputStream outStream = new ByteArrayOutputStream();
		try {

			FileService fileService = FileServiceFactory.getAttachmentFileService();
			fileService.download(url, outStream, "httpclient");
			// The whole file is buffered in memory before parsing.
			ByteArrayInputStream input = new ByteArrayInputStream(((ByteArrayOutputStream) outStream).toByteArray());
			reader.read(input, handler);
		} catch (Exception e) {
			log.info(e.toString());
			// Clearing any partly parsed rows makes importData treat a failed read as empty and
			// drop the cached import data.
			handler.getRows().clear();
			this.getView().showErrorNotification(
					ResManager.loadKDString("引入有误，请联系管理员。", "QuoToolBatchImportPlugin_1", "scm-quo-formplugin"));
		} finally {
			try {
				outStream.close();
			} catch (IOException e) {
				log.info(e.getMessage());
			}
		}

		return handler;
	}

	// 重写操作事件 判断导出事件
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
		OperationResult result = afterDoOperationEventArgs.getOperationResult();
		// Failed or result-less operations skip the export.
		if (null == result || !result.isSuccess()) {
			return;
		}
		if ("quoexport".equals(afterDoOperationEventArgs.getOperateKey())) {
			try {
				this.getView().showLoading(
						new LocaleString(ResManager.loadKDString("正在引出中", "QuoToolBatchImportPlugin_0", "scm-quo-formplugin")));
				// 取得表单标题税价类型 作为参数 传递
				String taxType = (String) this.getModel().getValue("taxtype1");
				// The grid key and tax type passed here match those used by importData, so export
				// and import read the same entry with the same tax type.
				new QuoExport(this.getModel(), this.getView(), "detail_entryentity", taxType).export();
			} catch (Exception e) {
				throw e;
			} finally {
				// Runs whether or not the export throws, so the loading mask is always removed.
				this.getView().hideLoading();
			}
		}
		return;

	}

	public void importData(QuoToolBatchDataSheetHandler handler) {
		Map<Integer, Map<Integer, String>> rows = handler.getRows();
		try {

			// At least two parsed rows are needed before parsing; zero or one row removes the
			// cached data instead.
			if (rows.size() > 1) {
				String taxType = (String) this.getModel().getValue("taxtype1");
				JSONArray ja = new QuoExport(this.getModel(), this.getView(), "detail_entryentity", taxType)
						.parseImportData(handler);
				// Stored as a JSON string under importData, replacing any earlier import.
				this.getPageCache().put(IMPORTDATA, ja.toString());// 存入数据

			} else {
				this.getPageCache().remove(IMPORTDATA);
			}

		} catch (Exception e) {
			// Any parse failure removes the cache entry, so data from an earlier import is not
			// kept.
			this.getPageCache().remove(IMPORTDATA);
			this.log.error(ExceptionUtil.getStackTrace(e));
			this.getView().showErrorNotification(
					ResManager.loadKDString("引入有误，请联系管理员。", "QuoToolBatchImportPlugin_1", "scm-quo-formplugin"));
		}

	}
}
