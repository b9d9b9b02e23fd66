package se.nordevo.keymessages;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * @brief Class used to store parameters in the Message class. A Message can 
 * have any number of parameters.
 */
public class MessageParam {

    protected String name = null;
    protected String value = null;
	
    /**
     * @brief Constructor MessageParam
     * 
     * Sets the given name and a blank value.
     */
    public MessageParam(String name) {
	this(name, "");
    }

    /** 
     * @brief Constructor MessageParam
     * 
     * Initialize using name and value.
     */
    public MessageParam(String name, String value) {
	super();

	// Nulls become empty strings so getJson and the numeric getters always see a string.
	this.name = (name != null) ? name : "";
	this.value = (value != null) ? value : "";
    }

    /**
     * @brief Constructor MessageParam
     * 
     * Create from existing MessageParam object.
     */
    public MessageParam(MessageParam param) {
	// A null source gives an empty name and value instead of throwing.
	if (param == null) {
	    this.name = "";
	    this.value = "";
	}
	else {
	    this.name = param.getName();
	    this.value = param.getValue();
	}
    }

    /**
     * @brief Get value as a float
     * 
     * @return Value as float
     */
    public float getFloatValue() {
	// Unparsable text yields 0, which cannot be told apart from a stored "0".
	float ret = 0;
	
	try {
	    ret = Float.parseFloat(this.value);
	}
	catch (NumberFormatException e) {
	    // Ignore
	}
	
	return ret;
    }

    /**
     * @brief Get value as an integer
     * 
     * @return Value as int
     */
    public int getIntValue() {
	int ret = 0;
	
	try {
	    ret = Integer.parseInt(this.value);
	}
	catch (NumberFormatException e) {
	    // Maybe due to number with decimals?
	    try {
		// This fallback handles decimal or exponent text. The float is truncated toward zero, so
		// "3.7" gives 3 and "-2.5" gives -2. Values beyond int range saturate, so "1e10" gives
		// 2147483647.
		float f = Float.parseFloat(this.value);
	    	ret = (int) f;
	    }
	    catch (NumberFormatException e2) {
		// Ignore, the result stays 0
	    }
	}

	return ret;
    }

    /**
     * @brief Get JSONObject representing this parameter
     *
     * @return JSONObject representing this instance
     */    
    public JSONObject getJson() {
	JSONObject jso = new JSONObject();

	try {
	    jso.put("name", this.name);
	    jso.put("value", this.value);
	}
	catch (Exception e) {
	}

	return jso;
    }

    /** 
     * @brief Get name
     * 
     * @return Name of this parameter
     */
    public String getName() {
	return this.name;
    }

    /**
     * @brief Get value
     * 
     * @return Value of this parameter
     */
    public String getValue() {
	return this.value;
    }

    /**
     * @brief Parse a Json string representation of a MessageParam and store 
     * internally
     *
     * @param json_string
     * @throws MessageException
     */
    public void parseJson(String json_string) throws MessageException {
	if (json_string != null) {
	    String local_name = null;
	    String local_value = null;
	
	    // parse
	    try {
		// Parsed into locals and assigned only on success, so a missing "name" or "value" leaves
		// this parameter unchanged.
		JSONObject json_obj = (JSONObject) new JSONTokener(json_string).nextValue();
		local_name = json_obj.getString("name");
		local_value = json_obj.getString("value");
	    }
	    catch (JSONException e) {
		throw new MessageException(0, 
					   e.getMessage());
	    }
	    catch (ClassCastException e) {
		throw new MessageException(0, 
					   e.getMessage());
	    }
	
	    // put in place
	    this.name = local_name;
	    this.value = local_value;
	}

	return;
    }

    /**
     * @brief Set value with a float
     * 
     * @param value
     */
    public void setFloatValue(float value) {
	// Stored as Float.toString text, so 1.5f becomes "1.5" and 1e10f becomes "1.0E10". getIntValue
	// still reads both forms.
	this.value = "" + value;
	return;
    }

    /**
     * @brief Set value with an int
     * 
     * @param value
     */
    public void setIntValue(int value) {
	this.value = "" + value;
	return;
    }

    /**
     * @brief Set name
     * 
     * @param name
     */
    public void setName(String name) {
	this.name = name;
    }

    /**
     * @brief Set value
     * 
     * @param value
     */
    public void setValue(String value) {
	this.value = value;
    }

    /**
     * @brief Retrieve this parameter as Json string
     * 
     * @return Json string
     */
    public String toJson() {
	return (this.getJson()).toString();
    }

    /**
     * @brief Just a sane implementation of toString()
     */
    @Override 
    public String toString() {
	return this.toJson();
    }

}
