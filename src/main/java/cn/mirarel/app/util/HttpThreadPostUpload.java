/*
 * Worker thread that compresses and uploads each bitmap, then submits a form made of the given
 * name/value pairs plus one parameter per returned image URL. run calls init, postUpload and
 * executeForm in that order: init signs both paths and reads host, size limit and timeout,
 * postUpload fills uriList, and executeForm reads it. The handler gets HTTP_TAG_OK with null data,
 * or HTTP_TAG_ERR with an FsbException's message or a generic error text for any other failure.
 */
package cn.mirarel.app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import cn.mirarel.app.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

public class HttpThreadPostUpload extends Thread {
    public static final String HTTP_TAG_OK = "HttpThreadWithUplod_OK";
    public static final String HTTP_TAG_ERR = "HttpThreadWithUplod_ERR";

    private Context context;
    private Handler mHandler;
    private String path_upload;
    private String path_post;
    private String[] names;
    private String[] values;

    private UserInfo userInfo = null;
    private String hostname;
    private int http_timeout_ms;
    private int image_max_size;
    private List<Bitmap> bitmaps;
    /**
     * Filled in bitmap order by postUpload, which clears it first, and read by executeForm.
     */
    private List<String> uriList=new ArrayList<>(); //上传后返回的图片地址

    /**
     * Defaults to attach_url; the eight-argument constructor replaces it.
     */
    private String uploadParameterName="attach_url";

    /**
     *
     * @param baseContext
     * @param mHandler
     * @param path_upload 图片上传地址
     * @param path_post 发帖提交地址
     * @param param_name
     * @param param_value
     * @param bitmaps
     */
    public HttpThreadPostUpload(Context baseContext,Handler mHandler,String path_upload,String path_post,
                                String[]param_name, String[]param_value, List<Bitmap> bitmaps){
        this.context=baseContext;
        this.mHandler=mHandler;
        this.path_upload=path_upload;
        this.path_post=path_post;
        this.names=param_name;
        this.values=param_value;
        this.bitmaps=bitmaps;
    }

    /**
     *
     * @param baseContext
     * @param mHandler
     * @param path_upload 图片上传地址
     * @param path_post 发帖提交地址
     * @param param_name
     * @param param_value
     * @param bitmaps
     * @param uploadParameterName 返回的图片地址参数名称
     */
    public HttpThreadPostUpload(Context baseContext,Handler mHandler,String path_upload,String path_post,
                                String[]param_name, String[]param_value, List<Bitmap> bitmaps,String uploadParameterName){
        this(baseContext,mHandler,path_upload,path_post,param_name,param_value,bitmaps);
        this.uploadParameterName=uploadParameterName;
    }

    public void run(){
        try {
            init();
            postUpload();
            executeForm();
            mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_OK, null));
        }catch (Exception e){
            // Only FsbException messages reach the user; HTTP, JSON and I/O failures all show the
            // generic text.
            if(e instanceof FsbException){
                mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR, e.getMessage()));
            }else{
                mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR, "系统错误"));
            }
        }
    }

    /**
     * Throws FsbException with a login prompt when user info cannot be loaded, which run turns
     * into HTTP_TAG_ERR.
     */
    private void init() throws FsbException {
        try {
            userInfo = UserInfo.load(context);
        } catch (Exception e) {
            // init runs on this worker thread, which has no looper for a toast; the handler shows it.
            throw new FsbException("请注册或登录");
        }
        try {
            hostname = context.getString(R.string.fsb_app_host);
            image_max_size = Integer.parseInt(context.getString(R.string.image_max_width_or_height));
            http_timeout_ms=Integer.parseInt(context.getString(R.string.http_timeout_ms));

            // One signature, with one random value, is appended to both paths, so the upload and
            // form requests carry the same userid, random and randomkey.
            String parameter = AppUtil.signParameter(userInfo);
            this.path_upload+=parameter;
            this.path_post+=parameter;
        } catch (Exception e) {
            mHandler.sendMessage(AppUtil.newMessage(HTTP_TAG_ERR,"系统错误"));
        }
    }

    private void postUpload() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();


        uriList.clear();

        // An empty list uploads nothing, and the form is then sent with no image parameters.
        for (Bitmap bitmap : bitmaps) {
            // bos is reused for every image and must be emptied before the next one is compressed
            // into it.
            bos.reset();
            // 压缩图片，长边缩到 image_max_size 以内，保留整张图片
            bitmap = PictureUtil.scaleDown(bitmap, image_max_size);

            // Leaves the JPEG bytes to upload in bos.
            compressBmpFromBmp(bitmap,bos);

            // 上传图片
            String imageName = "file" + userInfo.getUserId() + System.currentTimeMillis() + ".jpg";
            // Names the file from user id and current milliseconds, e.g. user 42 at 1234 ms gives
            // file421234.jpg.
            String response = AppUtil.httpPutFile(hostname, path_upload, imageName, bos.toByteArray(), http_timeout_ms);

            // The reply must be JSON with result "ok" and a url; anything else stops the whole run
            // before the form is sent.
            JSONObject json = new JSONObject(response);
            String result = json.getString("result");
            if (!"ok".equals(result)) {
                Log.e(getName(), response);
                throw new FsbException("上传失败");
            }
            String url = json.getString("url");
            uriList.add(url);
        }
        bos.close();
    }

    /**
     * 压缩为JPEG写入baos，超过500KB时逐步降低质量
     */
    private Bitmap compressBmpFromBmp(Bitmap image, ByteArrayOutputStream baos) {
        int options = 100;

        image.compress(Bitmap.CompressFormat.JPEG, options, baos);

        // Integer division stops the loop once the size is at most 513023 bytes (500 KB plus up to
        // 1023 bytes); e.g. 700 KB at quality 100 is retried at 90, then 80, until it fits.
        while (baos.toByteArray().length / 1024 > 500) {
            baos.reset();
            options -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);
        }

        // Decodes the final bytes into a bitmap for the return value; the bytes themselves stay in
        // baos.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(baos.toByteArray());
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, null);
        return bitmap;
    }

    /**
     * 提交表单
     * @throws Exception
     */
    private void executeForm() throws Exception {
        HttpClient httpClient = new HttpClient();
        PostMethod postMethod=new PostMethod(hostname+path_post);
        //设置编码和超时时间
        postMethod.getParams().setContentCharset("utf-8");
        httpClient.getHttpConnectionManager().getParams().setConnectionTimeout(http_timeout_ms);
        httpClient.getHttpConnectionManager().getParams().setSoTimeout(http_timeout_ms);

        // 封装上传表单的数据
        if(names!=null && values!=null && names.length>0&&names.length==values.length)
        {
            // As in httpGetPost, fields are added only when both arrays are non-null, non-empty
            // and equally long.
            for(int ii=0; ii<names.length; ++ii)postMethod.addParameter(names[ii], values[ii]);
        }
        // 封装图片数据
        for(String attachUrl:uriList){
            // Each URL becomes a separate parameter under the same name, in upload order.
            postMethod.addParameter(uploadParameterName,attachUrl);
        }

        int status = httpClient.executeMethod(postMethod);

        if(status!=200) throw new Exception("http error "+status);
        String response = postMethod.getResponseBodyAsString();

        JSONObject json = new JSONObject(response);
        String result = json.getString("result");
        if (!"ok".equals(result)) {
            Log.e(getName(), response);
            // Unlike a failed upload, the server's result text itself becomes the message shown to
            // the user.
            throw new FsbException(result);
        }
    }
}
