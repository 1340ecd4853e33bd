/*
 * Item selection listener whose two callbacks do nothing, so selections are ignored.
 */
package ts.zac.dama2;

import android.view.View;
import android.widget.AdapterView;

class CustomOnItemSelectedListener implements AdapterView.OnItemSelectedListener {

    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

    }

    public void onNothingSelected(AdapterView<?> arg0) {

    }

}
