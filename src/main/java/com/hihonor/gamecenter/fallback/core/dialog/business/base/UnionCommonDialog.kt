/*
 * Builds a general-purpose dialog with an optional title, an optional message, one confirm button
 * and an optional close icon. UnionCommonDialogBuilder collects these values from strings and
 * resources; build() wraps the builder in a factory, and create() passes it to the dialog. The
 * constructor does all inflation and binding in init. The clicked flag is shared by the confirm
 * and cancel handlers and by dismiss, so DialogCallback.onDismiss fires only when the dialog
 * closes without a button press, and at most once. The scroll area's maximum height is reapplied
 * on show and on every screen size change.
 */
package com.hihonor.gamecenter.fallback.core.dialog.business.base

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.hihonor.gamecenter.fallback.core.dialog.DialogFactory
import com.hihonor.gamecenter.fallback.core.utils.DeviceUtil
import com.hihonor.gamecenter.fallback.core.widgets.MaxHeightScrollView
import com.hihonor.gamecenter.gamesdk.sdk.aar.R
import com.hihonor.gamecenter.gamesdk.sdk.resource.ResourceUtil
import listener.DialogCallback
import auth.AuthSession

/**
 * 联运通用弹窗。
 */
class UnionCommonDialog(
    private var mContext: Context,
    private val session: AuthSession,
    private var clickListener: DialogCallback,
    builder: UnionCommonDialogBuilder,
) : BaseDialog(mContext) {

    /**
     * Value passed to updateMaxHeight together with the landscape-or-tablet flag.
     */
    private val scrollHeight = 120

    /**
     * Backing value for horizontalWidth, 336 unless a caller sets another.
     */
    private var width = 336

    /**
     * Once true, through either button or a first dismiss, later dismiss calls no longer notify
     * onDismiss.
     */
    private var clicked = false

    init {
        super.window?.setBackgroundDrawable(
            mContext.resources.getDrawable(
                ResourceUtil.getColorId(
                    mContext,
                    "game_sdk_transparent",
                    R.color.game_sdk_transparent,
                ),
            ),
        )
        super.setContentView(
            ResourceUtil.getLayoutId(
                mContext,
                "gcjoint_sdk_dialog_union_common",
                R.layout.gcjoint_sdk_dialog_union_common,
            ),
        )
        // The back key and outside touches do not cancel the dialog, so closing depends on the
        // buttons or on calling code.
        setCancelable(false)

        val titleLayout: View = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "layout_title",
                R.id.layout_title,
            ),
        )
        val titleView: TextView = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "game_sdk_hwdialogpattern_title",
                R.id.game_sdk_hwdialogpattern_title,
            ),
        )
        val cancelCloseView: ImageView = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "iv_cancel",
                R.id.iv_cancel,
            ),
        )
        val contentView: TextView = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "tv_message",
                R.id.tv_message,
            ),
        )
        val confirmView: Button = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "btn_single_confirm",
                R.id.btn_single_confirm,
            ),
        )

        // A null or empty title hides the whole title row, not only the text view.
        if (TextUtils.isEmpty(builder.title)) {
            titleLayout.visibility = View.GONE
        } else {
            titleLayout.visibility = View.VISIBLE
            titleView.text = builder.title
        }

        if (TextUtils.isEmpty(builder.message)) {
            contentView.visibility = View.GONE
        } else {
            contentView.visibility = View.VISIBLE
            contentView.text = builder.message
            // With a title the top padding is 0, and without one it is the large dialog padding,
            // truncated from float to int. Either way setPadding also zeroes any left, right and
            // bottom padding from the layout; a null result leaves the padding untouched.
            var padding: Int? = 0
            if (TextUtils.isEmpty(builder.title)) {
                padding =
                    mContext.resources?.getDimension(
                        ResourceUtil.getDimenId(
                            mContext,
                            "game_sdk_dialog_padding_large",
                            R.dimen.game_sdk_dialog_padding_large,
                        ),
                    )?.toInt()
            }

            if (padding != null) {
                contentView.setPadding(0, padding, 0, 0)
            }
        }
        // A null buttonText, left when setButtonTextRes was never called or got null, gives an
        // empty button label.
        confirmView.text = builder.buttonText
        confirmView.setOnClickListener(this::onConfirmClick)
        // Compared with true because the value is nullable; both null and false show the close
        // icon.
        if (builder.hideCloseButton == true) {
            cancelCloseView.visibility = View.GONE
        } else {
            cancelCloseView.visibility = View.VISIBLE
            cancelCloseView.setOnClickListener(this::onCancelClick)
        }
    }

    override fun dismiss() {
        // The callback runs after the window is dismissed, and it runs only for the first
        // dismissal that no button click preceded.
        super.dismiss()
        if (!clicked) {
            clicked = true
            clickListener.onDismiss()
        }
    }

    override var horizontalWidth: Int
        get() = width
        set(width) {
            this.width = width
        }

    override fun onScreenSizeChanged() {
        super.onScreenSizeChanged()
        adjustScrollView()
    }

    override fun show() {
        super.show()
        adjustScrollView()
    }

    private fun adjustScrollView() {
        // Looked up on every call; if the layout has no such view, the height is left as it is.
        val scrollView: MaxHeightScrollView? = findViewById(
            ResourceUtil.getIdId(
                mContext,
                "scrollview",
                R.id.scrollview,
            ),
        )
        // 不同横竖屏下滚动区域的最大高度不同，所以进行设置
        scrollView?.updateMaxHeight(isLandscape() || DeviceUtil.isPad(), scrollHeight)
    }

    /**
     * 点击“确定”时的回调。
     */
    private fun onConfirmClick(v: View?) {
        // Confirming does not dismiss the dialog: the callback receives the dialog so that it can
        // close it. Because clicked is already true, that later dismiss stays silent.
        clicked = true
        clickListener.onConfirm(this)
    }

    /**
     * 点击“取消”时的回调。
     */
    private fun onCancelClick(v: View?) {
        // onCancel fires before dismiss, and dismiss then skips onDismiss because clicked is set.
        clicked = true
        clickListener.onCancel()
        dismiss()
    }

    /**
     * UnionCommonDialog的工厂类。
     */
    class UnionCommonDialogFactory(
        session: AuthSession,
        private var clickListener: DialogCallback, // 点击全局回调
        private val builder: UnionCommonDialogBuilder,
    ) : DialogFactory<UnionCommonDialog>(session, 0) {
        /**
         * Throws NullPointerException if the factory has no context yet. The builder is read only
         * here, so changes made to it between build() and create() show up in the dialog.
         */
        override fun create(): UnionCommonDialog =
            UnionCommonDialog(
                context!!,
                session,
                clickListener,
                builder,
            )
    }

    /**
     * 弹窗Build参数实体类。
     */
    class UnionCommonDialogBuilder(private val context: Context, private val session: AuthSession) {
        var title: String? = null // 标题
            private set
        var message: String? = null // 文案
            private set
        var buttonText: String? = null // “确定”按钮文案
            private set
        /**
         * build() reads this, so setClickListener must be called first; otherwise
         * UninitializedPropertyAccessException is thrown.
         */
        lateinit var commonClickListener: DialogCallback // 点击事件回调接口
        var hideCloseButton: Boolean? = false // 是否隐藏关闭icon
            private set

        /**
         * 设置标题。
         */
        fun setTitleRes(titleRes: Int): UnionCommonDialogBuilder {
            title = context.resources.getString(titleRes)
            return this
        }

        /**
         * 设置内容文案。
         */
        fun setMessage(messageStr: String): UnionCommonDialogBuilder {
            message = messageStr
            return this
        }

        /**
         * 设置内容文案。
         */
        fun setMessageRes(messageRes: Int): UnionCommonDialogBuilder {
            message = context.resources.getString(messageRes)
            return this
        }

        /**
         * 设置点击确认按钮弹框消失回调。
         */
        fun setClickListener(listener: DialogCallback): UnionCommonDialogBuilder {
            commonClickListener = listener
            return this
        }

        /**
         * 设置确认按钮的文案。
         */
        fun setButtonTextRes(buttonTextRes: Int?): UnionCommonDialogBuilder {
            // A null id leaves any earlier button text in place.
            if (buttonTextRes != null) {
                buttonText = context.resources.getString(buttonTextRes)
            }
            return this
        }

        /**
         * 设置是否隐藏关闭icon。
         */
        fun setHideCloseButton(hideCloseButton: Boolean?): UnionCommonDialogBuilder {
            this.hideCloseButton = hideCloseButton
            return this
        }

        /**
         * 通过使用构造器返回工厂。
         */
        fun build(): DialogFactory<UnionCommonDialog> =
            UnionCommonDialogFactory(
                session,
                commonClickListener,
                this
            )
    }
}
