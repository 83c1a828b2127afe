%output application/json; charset=UTF-8
{"id": id, "total": $sum(items.price)}
