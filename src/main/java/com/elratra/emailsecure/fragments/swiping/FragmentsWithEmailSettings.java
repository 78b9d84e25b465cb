/*
 * Abstract base for forms that collect mail-account server settings. initFields finds the shared
 * widgets, loads the connection-type and security-type labels, and maps each label by array
 * position to an enum constant and to default ports. initActions must follow it, because it binds
 * those labels to the three spinners. Choosing a security type writes its default port. Choosing a
 * connection type derives both host names from the entered address. fillAccountData copies the
 * form into an AccountBean. Subclasses assign the user-name and address fields, which initFields
 * leaves untouched.
 */
package com.elratra.emailsecure.fragments.swiping;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.elratra.emailmodule.beans.AccountBean;
import com.elratra.emailmodule.utils.ConstEmailModule;
import com.elratra.emailsecure.R;
import com.elratra.emailsecure.utils.ConstCryptoMail;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public abstract class FragmentsWithEmailSettings extends FragmentCreateAccountAbs {
    private static final String TAG = FragmentsWithEmailSettings.class.getSimpleName();

    protected EditText      fragment_add_custom_email_user_name_et;
    /**
     * Not assigned here; setServers returns early while this field is still null.
     */
    protected EditText      fragment_add_custom_email_email_adress_et;
    protected EditText      fragment_add_custom_email_password_et;

    protected EditText fragment_add_custom_email_server_server_host_name_et;
    protected EditText fragment_add_custom_email_server_port_et;
    protected EditText fragment_add_custom_email_smtp_server_host_name_et;
    protected EditText      fragment_add_custom_email_smtp_port_et;

    protected Spinner fragment_add_custom_email_incoming_sp;
    protected Spinner   fragment_add_custom_email_incoming_security_type_sp;
    protected Spinner   fragment_add_custom_email_outgoing_security_type_sp;

    /**
     * Adding a spinner here makes its listener ignore exactly its next selection event, after
     * which it is removed again, so a selection set from code leaves the ports and host names as
     * they are.
     */
    protected Set<Spinner> lockedSpinners;
    protected CheckBox fragment_add_custom_email_cb;

    protected HashMap<String, ConstEmailModule.SecurityType> stringToSecurityTypeMap;
    protected HashMap<String, ConstEmailModule.ConnectionType> stringToConnectionTypeMap;

    protected String[] connection_type;
    protected String[] security_type;

    protected HashMap<String, String> incomingSecurityToPortMap;
    protected HashMap<String, String> outgoingSecurityToPortMap;

    protected void initActions(View view){
        // A new set per initActions call drops any lock left from an earlier setup.
        lockedSpinners = new HashSet<Spinner>();

        initSpinnerAction(fragment_add_custom_email_incoming_sp, connection_type);
        initSpinnerAction(fragment_add_custom_email_incoming_security_type_sp, security_type);
        initSpinnerAction(fragment_add_custom_email_outgoing_security_type_sp, security_type);
    }

    protected void initSpinnerAction(final Spinner spinner, final String[]labels) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // a locked spinner skips one selection event without updating the dependent fields
                if(lockedSpinners.contains(spinner)){
                    lockedSpinners.remove(spinner);
                }else{
                    String label = labels[position];

                    // One listener body serves all three spinners by switching on the view id, so
                    // a spinner with any other id changes nothing.
                    switch (parent.getId()){
                        case R.id.fragment_add_custom_email_outgoing_security_type_sp:
                            fragment_add_custom_email_smtp_port_et.setText(outgoingSecurityToPortMap.get(label));
                            break;
                        case R.id.fragment_add_custom_email_incoming_security_type_sp:
                            fragment_add_custom_email_server_port_et.setText(incomingSecurityToPortMap.get(label));
                            break;
                        case R.id.fragment_add_custom_email_incoming_sp:
                            setServers(fragment_add_custom_email_email_adress_et, label);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    protected void setServers(final EditText editText, final String hostPrefix) {
        // Nothing is filled while the address is missing, empty or fails
        // ConstCryptoMail.checkEmail, so earlier host values stay in place.
        if(editText == null || editText.getText().toString().isEmpty() ||
                !ConstCryptoMail.checkEmail(editText.getText().toString().trim())){
            return;
        }

        String emailAddress = editText.getText().toString().trim();
        // Only the text after the last '@' is used; if there were no '@', lastIndexOf gives -1 and
        // the whole address would become the domain.
        String emailAddressPart = emailAddress.substring(emailAddress.lastIndexOf("@")+1);

        fragment_add_custom_email_server_server_host_name_et.setText(hostPrefix + "." + emailAddressPart);
        fragment_add_custom_email_smtp_server_host_name_et.setText("smtp." + emailAddressPart);
    }


    /**
     * Needs both port fields to hold integers: an empty port, such as the one the first security
     * label writes, makes Integer.parseInt throw NumberFormatException. Each spinner's selected
     * label must also be a key in its map, or the lookup returns null and calling name() on it
     * fails.
     */
    protected void fillAccountData(AccountBean accountBean) {
        accountBean.setPassword(fragment_add_custom_email_password_et.getText().toString());

        String typeName = stringToConnectionTypeMap.get(fragment_add_custom_email_incoming_sp.getSelectedItem().toString()).name();
        accountBean.setType(typeName);

        typeName = stringToSecurityTypeMap.get(fragment_add_custom_email_incoming_security_type_sp.getSelectedItem().toString()).name();
        accountBean.setIncomingSecurityType(typeName);

        typeName = stringToSecurityTypeMap.get(fragment_add_custom_email_outgoing_security_type_sp.getSelectedItem().toString()).name();
        accountBean.setOutgoingSecurityType(typeName);

        accountBean.setIncomingServer(fragment_add_custom_email_server_server_host_name_et.getText().toString());
        accountBean.setIncomingPort(Integer.parseInt(fragment_add_custom_email_server_port_et.getText().toString()));

        accountBean.setOutgoingServer(fragment_add_custom_email_smtp_server_host_name_et.getText().toString());
        accountBean.setOutgoingPort(Integer.parseInt(fragment_add_custom_email_smtp_port_et.getText().toString()));
    }

    protected void initFields(View view){
        initProgressDialog(view);
        fragment_add_custom_email_password_et = (EditText) view.findViewById(R.id.fragment_add_custom_email_password_et);

        fragment_add_custom_email_server_server_host_name_et = (EditText) view.findViewById(R.id.fragment_add_custom_email_server_server_host_name_et);
        fragment_add_custom_email_server_port_et = (EditText) view.findViewById(R.id.fragment_add_custom_email_server_port_et);
        fragment_add_custom_email_smtp_server_host_name_et = (EditText) view.findViewById(R.id.fragment_add_custom_email_smtp_server_host_name_et);
        fragment_add_custom_email_smtp_port_et = (EditText) view.findViewById(R.id.fragment_add_custom_email_smtp_port_et);

        fragment_add_custom_email_incoming_sp = (Spinner) view.findViewById(R.id.fragment_add_custom_email_incoming_sp);
        fragment_add_custom_email_incoming_security_type_sp = (Spinner) view.findViewById(R.id.fragment_add_custom_email_incoming_security_type_sp);
        fragment_add_custom_email_outgoing_security_type_sp = (Spinner) view.findViewById(R.id.fragment_add_custom_email_outgoing_security_type_sp);

        stringToConnectionTypeMap = new HashMap<String, ConstEmailModule.ConnectionType>();
        stringToSecurityTypeMap = new HashMap<String, ConstEmailModule.SecurityType>();

        // Loaded before the port maps, which are keyed by its first three entries, so the resource
        // array needs at least three items.
        security_type = getCurrentActivity().getResources().getStringArray(R.array.security_type);

        incomingSecurityToPortMap = new HashMap<String, String>();
        outgoingSecurityToPortMap = new HashMap<String, String>();

        // Position 0 clears the port. Positions 1 and 2 give the standard IMAP ports 143 and 993
        // for incoming and the SMTP ports 587 and 465 for outgoing.
        incomingSecurityToPortMap.put(security_type[0],"");
        incomingSecurityToPortMap.put(security_type[1],"143");
        incomingSecurityToPortMap.put(security_type[2],"993");
        outgoingSecurityToPortMap.put(security_type[0],"");
        outgoingSecurityToPortMap.put(security_type[1],"587");
        outgoingSecurityToPortMap.put(security_type[2],"465");

        connection_type = getCurrentActivity().getResources().getStringArray(R.array.connection_type);

        // Label i is paired with enum constant i, so the resource arrays must list labels in the
        // enum's declaration order, and a label array longer than the enum throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < security_type.length; i++) {
            stringToSecurityTypeMap.put(security_type[i], ConstEmailModule.SecurityType.values()[i]);
        }
        for (int i = 0; i < connection_type.length; i++) {
            stringToConnectionTypeMap.put(connection_type[i], ConstEmailModule.ConnectionType.values()[i]);
        }
    }
}
