package se.nordevo.keymessages;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @brief Class Message used in communications with several other "key" classes.
 *
 * A message has a type, a name, an id and any number of parameters, and can
 * be converted to and from a Json representation.
 */
public class Message {

    protected String type = "";
    protected String name = "";
    protected String id = "";
    /**
     * Null only until a constructor runs. Both constructors replace it with an empty vector, so
     * the other methods use it without a null check.
     */
    protected Vector<MessageParam> params = null;

    /**
     *
     * @brief Constructor Message.
     *
     * Don't forget to set name/type/id to match your service.
     *
     */
    public Message() {
        this.type = "";
        this.name = "";
        this.id = "";
        this.params = new Vector<MessageParam>();
    }

    /**
     *
     * @brief Constructor Message.
     * @param type Type of this message
     * @param name Name of this message
     * @param id Id of this message
     */
    public Message(String type, String name, String id) {
        super();

        // Null arguments become empty strings so getJson never writes a null field. The setters
        // below do no such replacement.
        this.type = (type != null) ? type : "";
        this.name = (name != null) ? name : "";
        this.id = (id != null) ? id : "";
        this.params = new Vector<MessageParam>();
    }

    /**
     *
     * @brief Adds a parameter to the list, from another MessageParam object
     * @param param
     */
    public void addParam(MessageParam param) {
        // Duplicates are kept by default, so each call appends even when a parameter with that
        // name already exists.
        this.addParam(param, true);
    }

    /**
     *
     * @brief Adds a parameter to the list, from another MessageParam object
     * @param param
     * @param allow_duplicate_names should MessageParams with the same name be
     * allowed, defaults to true
     */
    public void addParam(MessageParam param, boolean allow_duplicate_names) {
        // A null parameter is ignored without error.
        if (param != null) {
            boolean added = false;

            // With duplicates disallowed, the first parameter of that name takes the new value and
            // keeps its place. Later parameters with the same name are left untouched.
            if (!allow_duplicate_names) {
                for (int ii = 0; ii < this.params.size(); ii++) {
                    MessageParam existingParam = this.params.elementAt(ii);

                    if (existingParam.getName().equals(param.getName())) {
                        existingParam.setValue(param.getValue());
                        added = true;
                        break;
                    }
                }
            }

            if (!added) {
                // A copy is stored, so later changes to the caller's MessageParam do not reach
                // this message.
                this.params.add(new MessageParam(param));
            }
        }

        return;
    }

    /**
     *
     * @brief Get id
     * @return The id of the message
     */
    public String getId() {
        return this.id;
    }

    /**
     *
     * @brief Builds and returns a JSONObject that describes this message
     * @return
     */
    public JSONObject getJson() {
        JSONObject jso = new JSONObject();

        // Any error is swallowed and the object built so far is returned.
        try {
            jso.put("type", this.type);
            jso.put("name", this.name);
            jso.put("id", this.id);

            // An empty list leaves the "params" key out entirely instead of writing an empty
            // array.
            if (this.params.size() > 0) {
                JSONArray jsa_params = new JSONArray();

                for (int ii = 0; ii < this.params.size(); ii++) {
                    jsa_params.put((this.params.elementAt(ii)).getJson());
                }

                jso.put("params", jsa_params);
            }
        }
        catch (Exception e) {
        }

        return jso;
    }

    /**
     *
     * @brief Get name
     * @return The name of this message
     */
    public String getName() {
        return this.name;
    }

    /**
     *
     * @brief Returns all parameters, if any, added to the message
     * @return Vector<MessageParam> of parameters added to this instance
     */
    public Vector<MessageParam> getParameters() {
        // Returns the live vector, not a copy, so changes to it change this message.
        return this.params;
    }

    /**
     *
     * @brief Returns the message type
     * @return String with message type
     */
    public String getType() {
        return this.type;
    }

    /**
     *
     * @brief Parse a Json string representation of a Message and store
     * internally
     *
     * @param json_string
     * @throws MessageException On any problem parsing
     */
    public void parseJson(String json_string) throws MessageException {
        // A null string does nothing and throws nothing.
        if (json_string != null) {
            String local_type = "";
            String local_name = "";
            String local_id = "";
            // Results go to locals first. Fields are replaced only after the whole string parses,
            // so a failure leaves the message unchanged.
            Vector<MessageParam> local_params = new Vector<MessageParam>();

            // parse
            try {
                JSONObject json_obj = (JSONObject) new JSONTokener(json_string).nextValue();
                local_type = json_obj.getString("type");
                local_name = json_obj.getString("name");
                local_id = json_obj.getString("id");
                JSONArray json_arr = json_obj.optJSONArray("params");

                if (json_arr != null) {
                    for (int ii = 0; ii < json_arr.length(); ii++) {
                        // Array elements that are not objects are skipped rather than failing the
                        // parse.
                        JSONObject json_elem = json_arr.optJSONObject(ii);
                        if (json_elem != null) {
                            local_params.add(new MessageParam(json_elem.getString("name"), json_elem.getString("value")));
                        }
                    }
                }
            }
            catch (JSONException e) {
                // Every JSON error maps to code 0 and keeps the library's message text.
                throw new MessageException(0, e.getMessage());
            }
            catch (ClassCastException e) {
                throw new MessageException(0, e.getMessage());
            }

            // put in place
            this.type = local_type;
            this.name = local_name;
            this.id = local_id;
            this.params = local_params;
        }
    }

    /**
     *
     * @brief Removes a parameter with a name matching the supplied parameter
     * @param name
     */
    public void removeParam(String name) {
        if (name != null) {
            for (int ii = 0; ii < this.params.size(); ii++) {
                MessageParam existingParam = this.params.elementAt(ii);
                if (existingParam.getName().equals(name)) {
                    // Only the first match is removed. Removing inside the loop is harmless
                    // because the loop stops at once.
                    this.params.remove(ii);
                    break;
                }
            }
        }

        return;
    }

    /**
     *
     * @brief Set id
     * @param id New id to set
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     *
     * @brief Set name
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     *
     * @brief Set type
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     *
     * @brief Returns message as a Json formatted string
     * @return
     */
    public String toJson() {
             return (this.getJson()).toString();
    }

    @Override
    public String toString() {
        // Gives the same JSON text as toJson.
        return this.toJson();
    }

}
