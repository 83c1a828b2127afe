%output application/json; charset=UTF-8
(
    $lines := $split($, "\n")[$ != ""];
    $names := $split($lines[0], ",");
    [$lines[[1..$count($lines) - 1]].(
        $values := $split($, ",");
        $merge($map($names, function($name, $i) { {$name: $values[$i]} }))
    )]
)
