/*
 * Displays a bidding notice looked up by id and lets the viewer jump to the bill the notice
 * relates to. afterBindData takes the id from the noticeId custom parameter or from the bill's
 * primary key, queries sou_notice, and copies the notice fields into the model. It also loads the
 * attachments, switches the view to read-only, and caches biztype, srcbillno and srcbilltype in
 * the page cache. beforeDoOperation reads those cached values on the donothing operation, so it
 * relies on afterBindData having run first. getBillFormId maps the notice name and business type
 * to the target bill form, which both methods use.
 */
package kd.scm.quo.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.CommonUtil;

/**
 * 竞价公告查询插件
 * <p>
 * 1.根据传递过来的id，获取竞价公告的详细信息 2 看竞价公告是从询价单还是从招标单中推过来的
 * </p>
 */
public class QuoNoticeQueryPlugin extends AbstractFormPlugin {
    /**
     * 从公告传递过来的公告id
     */
    public static final String JUMP_NOTICEID = "noticeId";
    /**
     * 页面id
     */
    public static final String formId = "sou_notice";
    /**
     * 竞价公告业务类型
     */
    public static final String JUMP_BIZTYPE = "biztype";

    @SuppressWarnings("unchecked")
    @Override
    public void afterBindData(EventObject e) {

        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String id = (String) customParams.get(JUMP_NOTICEID);
        // When no noticeId is passed, a bill opened directly supplies its own primary key; a null
        // key becomes the text null, which is handled below.
        if (StringUtils.isBlank(id) && formShowParameter instanceof BillShowParameter) {
            Object pkId = ((BillShowParameter) formShowParameter).getPkId();
            id = String.valueOf(pkId);
        }
        String noticeName = (String) customParams.get("noticeName");
        // Without a usable id the form keeps its own bound data, so only the content is copied
        // into the rich text editor and the jump toolbar item is hidden.
        if (id == null || "null".equals(id)) {
            // 给每个控件赋初值
            super.afterBindData(e);
            this.getView().setVisible(false, "baritemap");
            RichTextEditor html = this.getView().getControl("richtexteditor");
            html.setText(this.getModel().getDataEntity().getString("content"));
        } else {
            String selectFields = "noticetitle,billdate,duedate,supscope,biztype,billstatus,content,id,billno,remark,org,srcbillno,srcbilltype";
            // parseLong throws on any id text that is not a number.
            long noticeId = Long.parseLong(id);
            // 查询参数
            QFilter filter = new QFilter("id", "=", noticeId);
            // 根据公告id查询业务系统该表中是否存在该条数据
            DynamicObject notice = QueryServiceHelper.queryOne("sou_notice", selectFields, new QFilter[] {filter});
            if (notice != null) {
                // 业务类型
                String biztype = notice.getString("biztype");
                // These values are cached so that beforeDoOperation can choose the jump target
                // without querying the notice again.
                this.getView().getPageCache().put("biztype", notice.getString(JUMP_BIZTYPE));
                this.getView().getPageCache().put("srcbillno", notice.getString("srcbillno"));
                this.getView().getPageCache().put("srcbilltype", notice.getString("srcbilltype"));
                String billFormId = getBillFormId(noticeName, biztype);
                // Business type C always shows srcbaritemap and hides baritemap; for any other
                // type, baritemap shows only when a target bill form was found, and srcbaritemap
                // stays hidden.
                if (StringUtils.isBlank(billFormId)) {
                    if ("C".equals(biztype)) {
                        this.getView().setVisible(false, "baritemap");
                        this.getView().setVisible(true, "srcbaritemap");

                    } else {
                        this.getView().setVisible(false, "baritemap");
                        this.getView().setVisible(false, "srcbaritemap");
                    }
                } else {
                    if ("C".equals(biztype)) {
                        this.getView().setVisible(false, "baritemap");
                        this.getView().setVisible(true, "srcbaritemap");

                    } else {
                        this.getView().setVisible(true, "baritemap");
                        this.getView().setVisible(false, "srcbaritemap");
                    }
                }
                // 给每个控件赋值
                this.getModel().setValue("noticetitle", notice.getString("noticetitle"));
                this.getModel().setValue("billno", notice.getString("billno"));
                this.getModel().setValue("billdate", notice.getString("billdate"));
                this.getModel().setValue("duedate", notice.getString("duedate"));
                this.getModel().setValue("supscope", notice.getString("supscope"));
                this.getModel().setValue("biztype", notice.getString("biztype"));
                this.getModel().setValue("billstatus", notice.getString("billstatus"));
                this.getModel().setValue("remark", notice.getString("remark"));
                this.getModel().setValue("org", notice.getString("org"));
                RichTextEditor html = this.getView().getControl("richtexteditor");
                html.setText(notice.getString("content"));
                String pkId = notice.getString("id");
                String attachKey = "attachmentpanel";
                AttachmentPanel attach = this.getView().getControl(attachKey);
                boolean enableTempAccess = false;
                // Attachments are read under the sou_notice form id and this notice's id, with
                // temporary access disabled.
                attach.bindData(AttachmentServiceHelper.getAttachments(formId, pkId, attachKey, enableTempAccess));
                this.getView().setStatus(OperationStatus.VIEW);

                // The notice is marked unchanged so that the values set above are not treated as
                // user edits.
                this.getModel().setDataChanged(false);
            } else {
                this.getView()
                    .showErrorNotification(ResManager.loadKDString("您要读取的数据在系统中不存在，可能已经被删除。", "QuoNoticeQueryPlugin_0",
                        "scm-quo-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();

        FormShowParameter showParameter = getView().getFormShowParameter();
        Map<String, Object> customParams = showParameter.getShowParameter().getCustomParams();

        switch (operateKey) {
        case "donothing":
            // 获取公告名称，判断是否是询价公告
            String noticeName = (String) customParams.get("noticeName");
            // These values come from afterBindData; if no notice was loaded they are absent, and
            // getBillFormId then depends only on noticeName.
            String biztype = this.getView().getPageCache().get(JUMP_BIZTYPE);
            String srcBillNo = this.getView().getPageCache().get("srcbillno");
            ListShowParameter parameter = new ListShowParameter();
            String billFormId = getBillFormId(noticeName, biztype);
            if (StringUtils.isNotBlank(billFormId)) {
                // 当前用户Id
                long userId = RequestContext.get().getCurrUserId();
                // The current user counts as an external supplier user only if a bos_user row with
                // this id has usertype 3.
                QFilter qFilter = new QFilter("id", "=", userId).and(new QFilter("usertype", "=", "3"));
                // 判断用户id是否包含在供应商用户中
                DynamicObjectCollection supplierUsers =
                    QueryServiceHelper.query("bos_user", "id", new QFilter[] {qFilter});
                // 如果不是外部用户，点击后跳转到登录页面
                if (supplierUsers.size() == 0) {
                    // Any other user is sent to the login page instead of the bill list.
                    String url = CommonUtil.getDomainUrlWidthouSlash() + "/login.html";
                    getView().openUrl(url);
                    return;
                }
                if (StringUtils.isNotBlank(srcBillNo)) {
                    parameter.getCustomParams().put("srcbillno", srcBillNo);
                    // For business types 1 and 3, the source bill number is only passed as a
                    // custom parameter; other types also filter the list to that bill number.
                    if (!"3".equals(biztype) && !"1".equals(biztype)) {
                        parameter.getListFilterParameter().getQFilters().add(new QFilter("billno","=", srcBillNo));
                    }
                }
                parameter.setBillFormId(billFormId);
                parameter.getOpenStyle().setTargetKey("_submaintab_");
                // 跳转样式
                parameter.getOpenStyle().setShowType(ShowType.NewWindow);
                this.getView().showForm(parameter);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 判断是哪个业务单据
     *
     * @param noticeName 公告名称
     * @param biztype 业务类型
     * @return 业务单据
     */
    private String getBillFormId(String noticeName, String biztype) {
        String billFormId = "";
        // Inquiry is checked first: noticeName quo_inquiry or biztype 1 gives quo_inquiry. Next,
        // quo_bidbill or biztype 3 gives quo_bidbill, then biztype C gives tnd_project, and
        // anything else returns the empty string. For example, a null noticeName with biztype 2
        // returns empty.
        if (!"quo_inquiry".equals(noticeName)
            && !StringUtils.equals("1", biztype)) {
            if (!"quo_bidbill".equals(noticeName)
                && !StringUtils.equals("3", biztype)) {
                if (StringUtils.equals("C", biztype)) {
                    billFormId = "tnd_project";
                } else if (StringUtils.isBlank(noticeName)) {
                    billFormId = "";
                }
            } else {
                billFormId = "quo_bidbill";
            }
        } else {
            billFormId = "quo_inquiry";
        }
        return billFormId;
    }

}
