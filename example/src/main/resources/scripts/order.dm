%output application/json; charset=UTF-8
{"order": id, "customer": customer, "total": $sum(items.(price * quantity))}
