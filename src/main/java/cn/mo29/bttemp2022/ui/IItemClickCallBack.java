/*
 * Callback that receives a resource id when an item is clicked.
 */
package cn.mo29.bttemp2022.ui;

public interface IItemClickCallBack {
    public void onClick (int res_id);
}
