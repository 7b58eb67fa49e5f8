package cz.ralsato.conftool.dev;

import javax.management.BadAttributeValueExpException;

/**
 * Class configuring how devices in a container will be sorted and filtered
 */
public class Preferences {
    /**
     * Defines order by which devices are sorted out
     */
    private Order orderBy;

    /**
     * Defines filter by which devices are filtered out
     */
    private Filter filterBy;

    /**
     * Defines how should list of devices be ordered
     */
    public enum Order {
        /**
         * Each display value lowercases to a case in getOrderByName, so renaming a value needs a
         * matching case there.
         */
        NAME("Name"),
        IP_ADDRESS("IP_Address"),
        SN("S/N"),
        PN_NAME("P/N - Name"),
        PN_IP("P/N - IP"),
        PN_SN("P/N - S/N");

        private final String value;

        Order(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * Case-insensitive. Accepts the display values, the enum names, and "ip address" with a space;
     * for example both "P/N - Name" and "pn_name" give PN_NAME. An unknown name returns null, and
     * a null name throws NullPointerException.
     */
    public static Order getOrderByName(String name){
        switch (name.toLowerCase()){
            case "name":
                return Order.NAME;
            case "ip_address":
                return Order.IP_ADDRESS;
            case "ip address":
                return Order.IP_ADDRESS;
            case "s/n":
                return Order.SN;
            case "p/n - name":
                return Order.PN_NAME;
            case "p/n - ip":
                return Order.PN_IP;
            case "p/n - s/n":
                return Order.PN_SN;
            case "sn":
                return Order.SN;
            case "pn_name":
                return Order.PN_NAME;
            case "pn_ip":
                return Order.PN_IP;
            case "pn_sn":
                return Order.PN_SN;
            default:
                return null;
        }
    }

    /**
     * Defines how should list of devices be filtered out
     */
    public enum Filter {
        /**
         * Each display value lowercases to a case in getFilterByName, so keep the two in step.
         */
        ALL("All"),
        MANUAL("Manual"),
        MANUAL_IP("Manual_IP"),
        MANUAL_RS232("Manual_RS232"),
        FOUND("Found"),
        FOUND_DHCP("Found_DHCP"),
        FOUND_STATIC("Found_Static");

        private final String value;

        Filter(String value){
            this.value = value;
        }

        public String getValue(){
            return value;
        }
    }

    /**
     * Case-insensitive. Accepts the display values, the enum names, and space-separated forms such
     * as "found dhcp". An unknown name returns null, and a null name throws NullPointerException.
     */
    public static Filter getFilterByName(String name){
        switch (name.toLowerCase()){
            case "all":
                return Filter.ALL;
            case "manual":
                return Filter.MANUAL;
            case "manual_ip":
                return Filter.MANUAL_IP;
            case "manual ip":
                return Filter.MANUAL_IP;
            case "manual_rs232":
                return Filter.MANUAL_RS232;
            case "manual rs232":
                return Filter.MANUAL_RS232;
            case "found":
                return Filter.FOUND;
            case "found_dhcp":
                return Filter.FOUND_DHCP;
            case "found dhcp":
                return Filter.FOUND_DHCP;
            case "found_static":
                return Filter.FOUND_STATIC;
            case "found static":
                return Filter.FOUND_STATIC;
            default:
                return null;
        }
    }

    /**
     * Creates a new Preferences object, which defines how should be device container ordered and filtered
     * @param orderBy defines how should list of devices be ordered
     * @param filterBy defines how should list of devices be filtered out
     */
    public Preferences(Order orderBy, Filter filterBy) {
        // No null check here, unlike the string constructor, so either field may start out null.
        this.orderBy = orderBy;
        this.filterBy = filterBy;
    }

    /**
     * Creates a new Preferences object, which defines how should be device container ordered and filtered
     * @param orderBy name of the order of the list of devices
     * @param filterBy name of the filter of the list of devices
     */
    public Preferences(String orderBy, String filterBy) throws BadAttributeValueExpException {
        // Both names are resolved before either is checked, so an unknown order is reported even
        // when the filter is unknown too. The exception carries the null lookup result.
        Preferences.Order order = getOrderByName(orderBy);
        Preferences.Filter filter = getFilterByName(filterBy);

        if(order == null)
            throw new BadAttributeValueExpException(order);
        else if(filter == null)
            throw new BadAttributeValueExpException(filter);

        this.orderBy = order;
        this.filterBy = filter;
    }

    /**
     * Defines how should list of devices be ordered
     */
    public Order getOrderBy() {
        return orderBy;
    }

    /**
     * Defines how should list of devices be ordered
     */
    public void setOrderBy(Order orderBy) {
        // A null order is stored as given.
        this.orderBy = orderBy;
    }

    /**
     * Defines how should list of devices be filtered out
     */
    public Filter getFilterBy() {
        return filterBy;
    }

    /**
     * Defines how should list of devices be filtered out
     */
    public void setFilterBy(Filter filterBy) {
        this.filterBy = filterBy;
    }
}
