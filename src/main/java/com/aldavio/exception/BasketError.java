/*
 * Basket error codes 3001 to 3017, each with its ErrorMessage built once when the enum loads. A
 * thrower passes a constant's message with values for its {n} placeholders, which MessageFormat
 * fills by position.
 */
package com.aldavio.exception;

/**
 * Error codes 3000 and up; each constant's message holds its code and text.
 */
public enum BasketError {
	basket_already_exists_error(3001, "Basket {0} already exists"),
	/**
	 * The messages with no placeholders ignore any values passed to format.
	 */
	basket_name_is_a_required_field(3002, "Basket name is a required field"),
	/**
	 * Takes three values: quantity, symbol and basket. For example (0, "IBM", "B1") gives "[3003]
	 * Invalid order quantity 0 for symbol IBM in basket B1".
	 */
	invalid_order_qty_for_symbol_error(3003, "Invalid order quantity {0} for symbol {1} in basket {2}"),
	invalid_parameter_side_error(3004, "Invalid side {0} in basket {1}"),
	invalid_symbol_error(3005, "Invalid symbol"),
	name_length_error(3006, "Basket name {0} is longer than {1} characters"),
	pairData_is_null_error(3007, "Pair data of basket {0} is missing"),
	ticket_with_id_doesnt_exist_error(3008, "Ticket {0} does not exist"),
	inbound_ticket_id_has_already_been_worked_on_cannot_remove_ticket_from_bss(3009, "Inbound ticket {0} has already been worked on; it cannot be removed from the symbol"),
	inbound_ticket_id_has_been_worked_on_cannot_create_bss_with_it(3010, "Inbound ticket {0} has been worked on; no symbol can be created with it"),
	inbound_ticket_id_is_not_a_valid_staged_order(3011, "Inbound ticket {0} is not a valid staged order"),
	inbound_ticket_not_assosiated_with_basket_error(3012, "Inbound ticket {0} is not associated with basket {1}"),
	/**
	 * Takes four values in order. Number values get MessageFormat's locale grouping, so 1500 shows
	 * as 1,500 in an English locale.
	 */
	openShares_less_than_shares_to_be_executed_error(3013, "Open quantity {0} is less than the quantity {1} to execute for symbol {2} in basket {3}"),
	same_ticket_cannot_be_added_more_than_once(3014, "Ticket {0} cannot be added more than once"),
	same_ticket_cannot_be_removed_more_than_once(3015, "Ticket {0} cannot be removed more than once"),
	symbols_need_to_be_the_same_for_all_inbound_tickets_and_need_to_match_the_symbol_field_in_editbss_object_if_provided(3016, "All inbound tickets must have the same symbol, matching the symbol of the edit if given"),
	usergroup_needs_to_be_set_in_editbss_if_add_new_symbol(3017, "The user group must be set in the edit to add a new symbol");

	public final ErrorMessage message;

	/**
	 * The code given here is what ErrorMessage.format puts in brackets in front of the text.
	 */
	private BasketError(int code, String text) {
		message = new ErrorMessage(code, text);
	}
}
