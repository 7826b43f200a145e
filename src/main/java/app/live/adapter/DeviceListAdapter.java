/*
 * Lists devices in item_devices rows, writing each DeviceModel's name into tv_name; the wildcard
 * list is cast to List<DeviceModel> for the superclass.
 */
package app.live.adapter;

import android.content.Context;

import com.vallano.moment.R;

import app.media2.device.model.DeviceModel;

import java.util.List;

public final class DeviceListAdapter extends ViewHolderAdapter<DeviceModel> {
    public DeviceListAdapter(Context context, List<? extends DeviceModel> data) {
        super(context, R.layout.item_devices, (List<DeviceModel>) data);
    }

    @Override
    public void convert(SparseViewHolder holder, DeviceModel item) {

        // If reading the name throws, for example on a null item, the label is set to an empty
        // string.
        try {
            holder.findText(R.id.tv_name).setText(item.getName());
        } catch (Exception e) {
            holder.findText(R.id.tv_name).setText("");
        }

    }
}
